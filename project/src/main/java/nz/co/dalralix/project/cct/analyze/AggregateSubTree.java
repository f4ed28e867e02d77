package nz.co.dalralix.project.cct.analyze;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import nz.co.dalralix.project.cct.AggregateNode;
import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.Method;
import nz.co.dalralix.project.cct.Tree;

public class AggregateSubTree {

	/**
	 * Builds one aggregate tree rooted at m by merging every detail node of m; each passes its
	 * position in m's iteration order as index.
	 */
	public static AggregateNode aggregateSubTrees(Method m){
		AggregateNode an = new AggregateNode(m, m.getNodeCount());
		
		int index = 0;
		for(DetailNode dn : m)
			aggregateNode(m, an, dn, m.getNodeCount(), index++);
		
		// Runs only after all merging, so every node is completed once its counts are final.
		completeSubtree(an);
		
		return an;
	}
	
	private static void completeSubtree(AggregateNode an)
	{
		// Children are completed before their parent, so a parent's subtreeComplete sees finished
		// children.
		for(AggregateNode child : an.children())
			completeSubtree(child);
		
		an.subtreeComplete();
	}
	
	/**
	 * Merges dn and its subtree into an. Recursive calls to m are not merged;
	 * their inclusive detail is subtracted from an and all of its parents.
	 * 
	 * @param nodeCount the node count of m, used when creating new aggregate nodes.
	 * @param index the index of the root detail node within m's nodes.
	 */
	private static void aggregateNode(Method m, AggregateNode an, DetailNode dn, int nodeCount, int index){		
		an.aggregate(dn, index);
		
		for(DetailNode child : dn.children()){
			Method childMethod = child.getMethod();
			
			// A call back into m is not merged as a child; its inclusive detail is removed from an
			// and from every ancestor up to the root.
			if(m.equals(childMethod)){
				Detail childDetail = child.getInclusive();
				
				AggregateNode subtract = an;
				while(subtract != null){
					subtract.getInclusive().minus(childDetail);
					subtract = subtract.getParent();
				}
			}else{
				AggregateNode childAn = an.getChild(childMethod);
				if(childAn == null){
					// New children use m's node count, the same as the root, and are attached to
					// an before being filled.
					childAn = new AggregateNode(childMethod, an, nodeCount);
					childAn.attach();
				}
				
				
				// The same index goes down the whole subtree, so every node records the position
				// of the detail node that started this merge.
				aggregateNode(m, childAn, child, nodeCount, index);
			}
		}
	}
	
	/**
	 * Tests if method is the method of the root of node's parent chain.
	 */
	private static boolean recursiveCall(AggregateNode node, Method method){
		if(node.getParent() == null){
			//Test on the root node.
			if(method.equals(node.getMethod()))
				return true;
			else
				return false;
		}else
			//test on the rest of the parents.
			return recursiveCall(node.getParent(), method);
	}

	public static void analyze(Tree t, final Detail.DetailType type){		
		Collection<Method> methods = t.getMethods();
		Method[] methodArray = methods.toArray(new Method[methods.size()]);
		System.out.println(methodArray.length + " unique methods");

		
		AggregateNode[] ans = new AggregateNode[methodArray.length];
		int index = 0;
		for(Method m : methodArray){
			ans[index++] = aggregateSubTrees(m);
		}
		
		Comparator<AggregateNode> comparator = new Comparator<AggregateNode>(){
			@Override
			public int compare(AggregateNode o1, AggregateNode o2) {
				return Long.compare(o1.getCommonTime().get(type), o2.getCommonTime().get(type));
			}			
		};
		// Ascending by common time, so the methods with the most common time are printed last.
		Arrays.sort(ans, comparator);
		
		for(AggregateNode an : ans){
			Method m =an.getMethod();
			// The last column is common time as a percentage of the whole tree, e.g. 250 of an
			// inclusive 1000 prints 25.000.
			System.out.println(String.format("%100.100s %5d %5d %10d %10d %10d %5.3f", m,
					m.getNodeCount(), m.getMaxHeight(), m.getExclusive().get(type), m.getInclusive().get(type), an.getCommonTime().get(type),
						(double) (an.getCommonTime().get(type) * 100) / t.getInclusive().get(type)));
		}
	}
}
