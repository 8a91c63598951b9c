/*
 * One node of a call tree built from sampled stacks: a frame, the number of samples that passed
 * through it, and children for the frames it called. add walks a stack from a given index toward
 * index 0, incrementing each node on the path and creating children as needed. sort orders
 * children by descending count recursively, and describe writes children as nested XML elements
 * with percentages. Nodes are matched by the class, method and line text, while equals compares
 * the whole StackTraceElement.
 */
package arc.thread.profile;

import arc.utils.ListUtil;
import arc.xml.XmlWriter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StackTraceElementSample {
    public StackTraceElementSample(StackTraceElement ste) {
	_e = ste;
    }

    public long numberOfSamples() {
	return _nb;
    }

    public StackTraceElement element() {
	return _e;
    }

    public String locationWithLineNumber() {
	return locationWithLineNumber(_e);
    }

    public boolean isLeaf() {
	if (_samples == null)
	    return true;
	return false;
    }

    protected static String locationWithLineNumber(StackTraceElement e) {
	return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
    }

    public boolean equals(Object o) {
	if (o instanceof StackTraceElementSample)
	    return equals((StackTraceElementSample) o);
	return false;
    }

    public boolean equals(StackTraceElementSample e) {
	return _e.equals(e.element());
    }

    /**
     * i is the index of the child frame to record; an i below zero means this node is the
     * innermost frame, so only its count rises and _samples stays null, leaving it a leaf.
     */
    public void add(StackTraceElement[] stack, int i) {
	++_nb;

	if (i < 0)
	    return;

	if (_samples == null)
	    _samples = new ArrayList<StackTraceElementSample>();

	StackTraceElement ste = stack[i];

	boolean added = false;

	for (StackTraceElementSample ss : _samples) {
	    if (ss.locationWithLineNumber().equals(locationWithLineNumber(ste))) {
		ss.add(stack, i - 1);
		added = true;
	    }
	}

	if (!added) {
	    StackTraceElementSample ss = new StackTraceElementSample(ste);
	    ss.add(stack, i - 1);

	    _samples.add(ss);
	}
    }

    public void sort() {
	if (_samples == null)
	    return;

	Collections.sort(_samples, new Comparator<StackTraceElementSample>() {
	    public int compare(StackTraceElementSample first, StackTraceElementSample second) {
		if (first.numberOfSamples() > second.numberOfSamples())
		    return -1;
		else if (first.numberOfSamples() < second.numberOfSamples())
		    return 1;
		else
		    return 0;
	    }
	});

	for (StackTraceElementSample s : _samples)
	    s.sort();
    }

    public double fractionOfSamples(long totalNbSamples) {
	// A total of 0 gives an infinite or NaN result rather than an exception, since this is double
	// division.
	return (double) _nb / (double) totalNbSamples;
    }

    public double percentageOfSamples(long totalNbSamples) {
	return (double) _nb / (double) totalNbSamples * 100.0;
    }

    public void describe(XmlWriter w, long totalNbSamples, int top, double pmin, Collection<String> containing) throws Throwable {
	int i = 0;

	if (_samples == null)
	    return;

	double ppmin = pmin / 100.0;

	for (StackTraceElementSample s : _samples) {
	    if (!s.contains(containing))
		continue;

	    double p = s.fractionOfSamples(totalNbSamples);

	    if (p >= ppmin) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		// Two decimals, so 5 samples out of 200 (0.025) print as 2.50%.
		nf.setMinimumFractionDigits(2);

		if (ListUtil.isNotEmpty(_samples)) {
		    String loc = s.locationWithLineNumber();
		    w.push("at", new String[] { "pct", nf.format(p) }, loc);
		    // Children are written without the name filter: once a node is shown, its subtree is
		    // limited only by the percentage and top.
		    s.describe(w, totalNbSamples, top, pmin, null);
		    w.pop();
		} else {
		    String loc = s.locationWithLineNumber();
		    w.add("at", new String[] { "pct", nf.format(p) }, loc);
		}

		++i;
		// top applies to each parent separately, limiting how many children are written per node.
		if (i >= top)
		    break;
	    }
	}
    }
    
    public boolean contains(Collection<String> containing) {
	if (containing == null)
	    return true;

	boolean found = true;
	for (String c: containing) {
	    // Every term must occur in the lowercased location, so a term with uppercase letters
	    // cannot match here; an empty collection matches every node.
	    if (!locationWithLineNumber().toLowerCase().contains(c)) {
		found = false;
		break;
	    }
	}

	if (found)
	    return true;

	// Otherwise the node is kept if any descendant matches, so the paths leading to a matching
	// frame are still shown.
	if (ListUtil.isNotEmpty(_samples)) {
	    for (StackTraceElementSample s : _samples) {
	    	if (s.contains(containing))
		    return true;
	    }
	}

	return false;
    }

    private StackTraceElement _e;
    private long _nb;
    private List<StackTraceElementSample> _samples;
}
