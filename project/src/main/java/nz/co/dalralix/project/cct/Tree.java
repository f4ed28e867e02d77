/*
 * Tree is the top node of a calling context tree and also the registry that hands out one shared
 * Method object per class, name and signature. A caller can pick any node as the current root with
 * setAsRoot, which rebuilds each method's node list from that subtree, recomputes every statistic
 * and then notifies the registered listeners. calculateMethodStats summarises each method, counts
 * methods by the Filters predicates, and tallies per-DetailType counters against one percent of
 * the tree's inclusive total. It then cross-checks per-method totals against per-node totals,
 * throwing a RuntimeException on any mismatch, and ranks the methods. subtreeComplete runs these
 * statistics once and then groups subsuming nodes into equivalence classes.
 */
package nz.co.dalralix.project.cct;

import static nz.co.dalralix.project.cct.analyze.Filters.DOMINATING;
import static nz.co.dalralix.project.cct.analyze.Filters.LEAF;
import static nz.co.dalralix.project.cct.analyze.Filters.LOCALISED;
import static nz.co.dalralix.project.cct.analyze.Filters.ROOT;
import static nz.co.dalralix.project.cct.analyze.Filters.SIMPLE;
import static nz.co.dalralix.project.cct.analyze.Filters.SINGLE_CHILD;
import static nz.co.dalralix.project.cct.analyze.Filters.SINGLE_PARENT;
import static nz.co.dalralix.project.cct.analyze.Filters.SUBSUMING;

import ch.usi.inf.sape.trevis.model.ContextTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.analyze.Filters;

/**
 * Represents a whole tree. Counts totals, and enables iteration etc
 */
public class Tree extends DetailNode implements ContextTree
{
	/**
	 * Keyed by mutable Method.Key objects, so a key must not be changed once it is stored here.
	 */
	private final Map<Method.Key, Method> methods = new HashMap<Method.Key, Method>();

	/**
	 * These Detail counters hold one count per DetailType; calculateMethodStats resets and refills
	 * them on every run.
	 */
	private Detail onePercentMethods = new Detail();
	private Detail onePercentSubsumingMethods = new Detail();
	private Detail onePercentLeafMethods = new Detail();
	private Detail onePercentLocalisedMethods = new Detail();
	private Detail onePercentSubsumed = new Detail();
	private Detail onePercentSubsumedHot = new Detail();
	private Detail onePercentSubsumedHeavy = new Detail();
	private Detail onePercentSubsumedOnly = new Detail();
	private Detail subsumingHot = new Detail();
	private Detail subsumingHeavy = new Detail();
	private Detail subsumingOnly = new Detail();
	private Detail subsumingSize = new Detail();

	private int subsumingNodes;
	private int singleLocationMethods;
	private int rootMethods;
	private int leafMethods;
	private int simpleMethods;
	private int singleParentMethods;
	private int localisedMethods;
	private int singleChildMethods;
	private int subsumingMethods;
	private int fourCpdMethods;
	private int eightCpdMethods;
	private int dominatingMethods;

	private Method.Key nextKey = new Method.Key();
	
	/**
	 * The node whose subtree all statistics describe; it is the tree itself until setAsRoot picks
	 * another.
	 */
	private DetailNode currentRoot;

	/**
	 * A copy-on-write list lets a listener add or remove listeners from inside treeChanged without
	 * breaking the loop in fireListeners.
	 */
	private List<TreeChangeListener> listeners = new CopyOnWriteArrayList<TreeChangeListener>();

	public Tree()
	{
		super(null, null, null);
		currentRoot = this;
	}

	public Tree(boolean ignored)
	{
		super(null, null);
		currentRoot = this;
	}


	@Override
	public String getName()
	{
		return "TreVis All";
	}

	@Override
	public DetailNode getRoot()
	{
		return currentRoot;
	}

	public boolean isRoot(DetailNode node)
	{
		return currentRoot == node;
	}

	/**
	 * Passing null restores the tree itself as root. The steps must run in this order: switch the
	 * root flag, clear subsumed state, empty every method, then re-add only the nodes under the
	 * new root. calculateMethodStats checks that the method node counts add up to the root's size,
	 * so it must run last.
	 */
	public void setAsRoot(DetailNode root)
	{
		currentRoot.clearAsRoot();
		currentRoot = root == null ? this : root;
		currentRoot.setAsRoot();

		// Subsumed state is cleared across the whole tree and not only under the new root, since
		// the old root may lie outside the new root's subtree.
		for(DetailNode node: subTree())
		{
			node.resetSubsumed();
		}

		for(Method method: getMethods())
		{
			method.reset();
		}

		// Only nodes under the new root are re-added, so each method's counts and times cover just
		// the visible subtree. Nodes without a method, such as the tree node, are skipped.
		for(DetailNode node: currentRoot.subTree())
		{
			Method method = node.getMethod();
			if(method != null)
			{
				method.addNode(node);
			}
		}

		calculateMethodStats();

		fireListeners();
	}


	private void fireListeners()
	{
		for(TreeChangeListener listener: listeners)
		{
			listener.treeChanged();
		}
	}

	public void addListener(TreeChangeListener treeChangeListener)
	{
		listeners.add(treeChangeListener);
	}

	public void removeListener(TreeChangeListener treeChangeListener)
	{
		listeners.remove(treeChangeListener);
	}


	public int getSubsumingNodes()
	{
		return subsumingNodes;
	}

	public int getSingleLocationMethods()
	{
		return singleLocationMethods;
	}

	public int getRootMethods()
	{
		return rootMethods;
	}

	public int getLeafMethods()
	{
		return leafMethods;
	}

	public int getSimpleMethods()
	{
		return simpleMethods;
	}

	public int getLocalisedMethods()
	{
		return localisedMethods;
	}

	public int getSingleParentMethods()
	{
		return singleParentMethods;
	}

	public int getSingleChildMethods()
	{
		return singleChildMethods;
	}

	public int getSubsumingMethods()
	{
		return subsumingMethods;
	}

	public int getFourCpdMethods()
	{
		return fourCpdMethods;
	}

	public int getEightCpdMethods()
	{
		return eightCpdMethods;
	}

	public int getDominatingMethods()
	{
		return dominatingMethods;
	}

	public Detail getOnePercentMethods()
	{
		return onePercentMethods;
	}

	public Detail getOnePercentSubsumingMethods()
	{
		return onePercentSubsumingMethods;
	}

	public Detail getOnePercentLocalisedMethods()
	{
		return onePercentLocalisedMethods;
	}

	public Detail getOnePercentLeafMethods()
	{
		return onePercentLeafMethods;
	}

	public Detail getOnePercentSubsumed()
	{
		return onePercentSubsumed;
	}

	public Detail getOnePercentSubsumedHot()
	{
		return onePercentSubsumedHot;
	}

	public Detail getOnePercentSubsumedHeavy()
	{
		return onePercentSubsumedHeavy;
	}

	public Detail getOnePercentSubsumedOnly()
	{
		return onePercentSubsumedOnly;
	}

	public Detail getSubsumingHot()
	{
		return subsumingHot;
	}

	public Detail getSubsumingHeavy()
	{
		return subsumingHeavy;
	}

	public Detail getSubsumingOnly()
	{
		return subsumingOnly;
	}

	public Detail getSubsumingSize()
	{
		return subsumingSize;
	}

	public Method getMethod(String className, String methodName, String signature)
	{
		// the spare key is reused for lookups and only replaced once it has been stored
		Method.Key key = nextKey;
		key.init(className, methodName, signature);
		Method method = methods.get(key);
		if(method == null)
		{
			method = new Method(key);
			methods.put(key, method);
			// A fresh spare key is needed because the old one is now a map key; calling init on it
			// again would change its hash and lose the entry.
			nextKey = new Method.Key();
		}

		return method;
	}

	public Collection<Method> getMethods()
	{
		return methods.values();
	}

	/**
	 * calculateMethodStats runs summarise on every method before calculateEquivalenceClasses
	 * consults the SUBSUMING filter.
	 */
	@Override
	public void subtreeComplete()
	{
		super.subtreeComplete();
		calculateMethodStats();
		calculateEquivalenceClasses();
	}

	/**
	 * Each subsuming node joins the first class of its method that it matches, or starts a new
	 * one. Method.reset keeps the classes, so setAsRoot does not redo this.
	 */
	private void calculateEquivalenceClasses()
	{
		List<EquivalenceClass> classes = new ArrayList<EquivalenceClass>();
		for(DetailNode node: subTree())
		{
			Method method = node.getMethod();
			// The tree node is skipped, and so is any node whose method the filter rejects.
			if(node == this || !SUBSUMING.accept(method))
			{
				continue;
			}
			EquivalenceClass klass = null;
			// The first class that matches wins, so a node never joins more than one class.
			for(EquivalenceClass candidate: method.getEquivalenceClasses())
			{
				if(candidate.match(node))
				{
					klass = candidate;
					break;
				}
			}
			if(klass == null)
			{
				klass = new EquivalenceClass(method, node);
				method.getEquivalenceClasses().add(klass);
				classes.add(klass);
			}
			// Each subsuming node is linked to its class through its own SubTreeNode, which the
			// class also records.
			SubTreeNode subTree = new SubTreeNode(klass, node);
			node.setSubTree(subTree);
			klass.add(subTree, DetailType.TOTAL);
		}
		// Only classes created in this pass are completed.
		for(EquivalenceClass klass: classes)
		{
			klass.complete();
		}
	}

	/**
	 * Runs on every subtreeComplete and setAsRoot, which is why every counter is zeroed before it
	 * is refilled.
	 */
	private void calculateMethodStats()
	{
		for(Method method: getMethods())
		{
			method.summarise();
		}

		singleLocationMethods = 0;
		rootMethods = 0;
		dominatingMethods = 0;
		singleParentMethods = 0;
		localisedMethods = 0;
		leafMethods = 0;
		simpleMethods = 0;
		singleChildMethods = 0;
		subsumingMethods = 0;
		subsumingNodes = 0;
		eightCpdMethods = 0;
		fourCpdMethods = 0;
		for(Detail counter: new Detail[] {onePercentMethods, onePercentSubsumingMethods, onePercentLeafMethods,
				onePercentLocalisedMethods, onePercentSubsumed, onePercentSubsumedHot, onePercentSubsumedHeavy,
				onePercentSubsumedOnly, subsumingHot, subsumingHeavy, subsumingOnly, subsumingSize})
		{
			counter.reset();
		}
		// The tree node has no method, but as the current root it holds the time of top-level
		// nodes whose methods are subsumed, so that time starts both subsuming totals.
		Detail treeSubsumedTime = getRoot() == this ? getSubsumedTime() : Detail.ALL_ZEROS;
		Detail subsumingMethodsTotal = treeSubsumedTime.copy();
		// Sums the node counts over all methods; the sum is checked against the root's size below.
		int methodNodeCount = 0;
		for(Method method: getMethods())
		{
			methodNodeCount += method.getNodeCount();
			if(method.getNodeCount() == 1)
			{
				singleLocationMethods ++;
			}
			if(ROOT.accept(method))
			{
				rootMethods ++;
			}
			if(DOMINATING.accept(method))
			{
				dominatingMethods ++;
			}
			if(SINGLE_PARENT.accept(method))
			{
				singleParentMethods ++;
			}
			if(LOCALISED.accept(method))
			{
				localisedMethods ++;
			}
			if(LEAF.accept(method))
			{
				leafMethods ++;
			}
			if(SIMPLE.accept(method))
			{
				simpleMethods ++;
			}
			if(SINGLE_CHILD.accept(method))
			{
				singleChildMethods ++;
			}
			// The two thresholds overlap: a method at distance 3 is counted by both, and a method
			// at distance 6 only by the eight counter.
			if(method.getCommonParentDistance() <= 8)
			{
				eightCpdMethods ++;
			}
			if(method.getCommonParentDistance() <= 4)
			{
				fourCpdMethods ++;
			}

			// The same for every method: one hundredth of the whole tree's inclusive time. A
			// method counts only when its value is strictly greater.
			Detail onePercent = getInclusive().divide(100);
			if(SUBSUMING.accept(method))
			{
				subsumingMethods ++;
				subsumingNodes += method.getNodeCount();
				subsumingMethodsTotal.add(method.getSubsumedTime());
				// Each counter goes up at most once per method for each DetailType, so a counter
				// holds a number of methods.
				for(Detail.DetailType type: DetailType.values())
				{
					if(method.getSubsumedTime().get(type) > onePercent.get(type))
					{
						onePercentSubsumed.inc(type, false);

						boolean hot = method.getExclusive().get(type) > onePercent.get(type);
						// Heavy means more than half the tree's inclusive time: with a total of
						// 1000, a method needs more than 500.
						boolean heavy = method.getInclusive().get(type) > getInclusive().get(type)/2;

						if(hot)
						{
							onePercentSubsumedHot.inc(type, false);
						}
						if(heavy)
						{
							onePercentSubsumedHeavy.inc(type, false);
						}
						// Counts methods that pass the one-percent subsumed test yet are neither
						// hot nor heavy.
						if(!hot && !heavy)
						{
							onePercentSubsumedOnly.inc(type, false);
						}						
					}
				}
			}
			for(Detail.DetailType type:DetailType.values())
			{
				if(method.getExclusive().get(type) > onePercent.get(type))
				{
					onePercentMethods.inc(type, false);
					if(SUBSUMING.accept(method))
					{
						onePercentSubsumingMethods.inc(type, false);
					}
					if(LEAF.accept(method))
					{
						onePercentLeafMethods.inc(type, false);
					}
					if(LOCALISED.accept(method))
					{
						onePercentLocalisedMethods.inc(type, false);
					}
				}
			}

			// A dominating method's dominated set is added to the subsumed-dominated collection of
			// the method that subsumes it.
			if(DOMINATING.accept(method))
			{
				Method subsuming = method.getSubsuming();
				if(subsuming != null)
				{
					subsuming.getSubsumedDominated().addAll(method.getDominated());
				}
			}
		}
		// When the root is the tree node, that node has no method and so appears in no method's
		// count; one is added so the size check below can match.
		if(getRoot().getMethod() == null)
		{
			methodNodeCount++;
		}
		int nodeCount = 0;
		int subsumingNodesCount = 0;
		Detail nodesTotal = new Detail();
		Detail subsumingNodesTotal = treeSubsumedTime.copy();
		// This second pass works per node, giving an independent total to compare with the
		// per-method figures.
		for(DetailNode node: getRoot().subTree())
		{
			nodeCount ++;
			nodesTotal.add(node.getExclusive());
			// The tree node itself is not counted; its subsumed time started the total. The
			// current root always counts as subsuming, so the subsumed times add up to the root's
			// inclusive total.
			if(node != this && (node == getRoot() || SUBSUMING.accept(node.getMethod())))
			{
				subsumingNodesCount ++;
				subsumingNodesTotal.add(node.getSubsumedTime());
			}
		}

		// consistency checks between the per-method and per-node totals
		if(methodNodeCount != getRoot().getSize())
		{
			throw new RuntimeException("whoops methodNodeCount " + methodNodeCount + " " + getRoot().getSize());
		}
		if(nodeCount != getRoot().getSize())
		{
			throw new RuntimeException("whoops nodeCount " + nodeCount + " " + getRoot().getSize());
		}
		if(subsumingNodesCount != getSubsumingNodes())
		{
			throw new RuntimeException("whoops subsumingNodesCount" +subsumingNodesCount + " " + getSubsumingNodes());
		}
		if(!getRoot().getInclusive().equals(nodesTotal))
		{
			throw new RuntimeException("whoops nodesTotal " + nodesTotal + " != " + getRoot().getInclusive());
		}
		if(!getRoot().getInclusive().equals(subsumingNodesTotal))
		{
			throw new RuntimeException("whoops subsumingNodesTotal " + subsumingNodesTotal + " != " + getRoot().getInclusive());
		}
		if(!getRoot().getInclusive().equals(subsumingMethodsTotal))
		{
			throw new RuntimeException("whoops subsumingMethodsTotal " + subsumingMethodsTotal + " != " + getRoot().getInclusive());
		}


		final Method[] methodsArray = new Method[getMethods().size()];
		// Sized from the subsumingMethods count above, which comes from the same filter test
		// applied below.
		Method[] subsumingArray = new Method[subsumingMethods];
		int i = 0;
		int j = 0;
		for(Method method: getMethods())
		{
			methodsArray[i++] = method;
			if(SUBSUMING.accept(method))
			{
				subsumingArray[j++] = method;
			}
		}

		// For each DetailType the methods are sorted in descending order and ranked from 1. Equal
		// values still get distinct ranks: values 50, 30, 30 give ranks 1, 2, 3.
		for(final DetailType type: DetailType.values())
		{
			Arrays.sort(methodsArray, new Comparator<Method>()
			{
				@Override
				public int compare(Method o1, Method o2)
				{
					return Long.compare(o2.getExclusive().get(type), o1.getExclusive().get(type));
				}
			});
			i = 1;
			for(Method method: methodsArray)
			{
				method.getExclusiveRank().set(type, i++);
			}
			Arrays.sort(methodsArray, new Comparator<Method>()
			{
				@Override
				public int compare(Method o1, Method o2)
				{
					return Long.compare(o2.getInclusive().get(type), o1.getInclusive().get(type));
				}
			});
			i = 1;
			for(Method method: methodsArray)
			{
				method.getInclusiveRank().set(type, i++);
			}

			Arrays.sort(subsumingArray, new Comparator<Method>()
			{
				@Override
				public int compare(Method o1, Method o2)
				{
					return Long.compare(o2.getSubsumedTime().get(type), o1.getSubsumedTime().get(type));
				}
			});
			i = 1;
			for(Method method: subsumingArray)
			{
				// Every subsuming method gets a subsumed rank, but only ranks 1 to 20 feed the
				// counters below.
				method.getSubsumedRank().set(type, i);
				// only the top 20 subsuming methods are compared against the top 20 hot/heavy ranks
				if(i < 21)
				{
					boolean hot = method.getExclusiveRank().get(type) < 21;
					if(hot)
					{
						subsumingHot.inc(type, false);
					}
					boolean heavy = method.getInclusiveRank().get(type) < 21;
					if(heavy)
					{
						subsumingHeavy.inc(type, false);
					}
					if(!hot && !heavy)
					{
						subsumingOnly.inc(type, false);
					}
					// Adds up the subsumed sizes of the top 20 subsuming methods for this type.
					subsumingSize.add(type, method.getSubsumedSize());
				}
				i++;
			}
		}
	}


	/**
	 * Returns how many methods, taken in descending order of exclusive time, are needed to cover
	 * 90% of the tree's inclusive total. With a total of 100 the target is 90, and exclusives of
	 * 60, 25 and 10 leave 30, 5 and then -5, giving 3. A zero total gives 0.
	 */
	public int workOutHotMethods(DetailType type)
	{
		List<Method> list = new ArrayList<Method>(getMethods());
		Collections.sort(list, new Comparator<Method>()
		{
			@Override
			public int compare(Method o1, Method o2)
			{
				return Long.compare(o2.getExclusive().get(type), o1.getExclusive().get(type));
			}
		});

		Iterator<Method> iterator = list.iterator();

		// number of methods needed to cover 90% of the total
		int hotMethods = 0;
		// Multiplying before dividing keeps precision: a total of 15 gives 135 / 10 = 13.
		long total = getInclusive().get(type) * 9 / 10;
		while(total > 0 && iterator.hasNext())
		{
			total -= iterator.next().getExclusive().get(type);
			hotMethods++;
		}

		return hotMethods;
	}

	/**
	 * Works the same way as workOutHotMethods, but counts only subsuming methods, ordered by
	 * subsumed time. Subsumed times are compared against the tree's inclusive total.
	 */
	public int workOutHotSubsumingMethods(DetailType type)
	{
		List<Method> list = Filters.list(getMethods(), Filters.SUBSUMING);
		Collections.sort(list, new Comparator<Method>()
		{
			@Override
			public int compare(Method o1, Method o2)
			{
				return Long.compare(o2.getSubsumedTime().get(type), o1.getSubsumedTime().get(type));
			}
		});

		Iterator<Method> iterator = list.iterator();

		int hotMethods = 0;
		long total = getInclusive().get(type) * 9 / 10;
		while(total > 0 && iterator.hasNext())
		{
			total -= iterator.next().getSubsumedTime().get(type);
			hotMethods++;
		}

		return hotMethods;
	}


	/**
	 * treeChanged is called after setAsRoot has finished recomputing the statistics.
	 */
	public interface TreeChangeListener
	{
		void treeChanged();
	}


}
