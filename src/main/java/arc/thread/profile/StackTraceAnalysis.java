/*
 * Merges sampled thread stacks into a tree of call sites and writes the most sampled paths as XML.
 * create folds in each sample's stack starting from its outermost frame, grouping frames by class,
 * method and line, so each node's count is the number of samples that pass through it. It then
 * sorts every level by descending count. describe writes the top-level nodes that pass a name
 * filter and a minimum percentage, with each node's children nested recursively.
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

public class StackTraceAnalysis {
    protected StackTraceAnalysis() {
    }

    private void add(StackTraceElement[] stack) {
	if (stack == null || stack.length == 0)
	    return;

	// The last element is the outermost frame, so the tree grows from the entry point toward the
	// frame that was running.
	int i = stack.length - 1;
	StackTraceElement ste = stack[i];
	boolean added = false;

	for (StackTraceElementSample ss : _samples) {
	    if (ss.locationWithLineNumber().equals(StackTraceElementSample.locationWithLineNumber(ste))) {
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

    public static StackTraceAnalysis create(List<ThreadProfileSample> samples) {
	StackTraceAnalysis sta = new StackTraceAnalysis();

	for (ThreadProfileSample s : samples)
	    sta.add(s.stack());

	sta.sort();

	return sta;
    }

    private void sort() {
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

    public void describe(XmlWriter w, long totalNbSamples, int top, double pmin, Collection<String> containing) throws Throwable {
	int i = 0;

	// pmin is a percentage while fractions run from 0 to 1: pmin 1.5 becomes 0.015, which 3
	// samples out of 200 just meet.
	double ppmin = pmin / 100.0;

	for (StackTraceElementSample s : _samples) {
	    if (!s.contains(containing))
		continue;

	    double p = s.fractionOfSamples(totalNbSamples);

	    if (p >= ppmin) {
		w.push("stack");

		NumberFormat nf = NumberFormat.getPercentInstance();
		w.push("at", new String[] { "pct", nf.format(p) }, s.locationWithLineNumber());
		if (ListUtil.isNotEmpty(_samples)) {
		    s.describe(w, totalNbSamples, top, pmin, containing);
		}
		w.pop();
		w.pop();

		++i;
		// Only written nodes count toward top, so skipped ones do not use up the limit; because
		// the list is sorted, the first top matches are the most sampled.
		if (i >= top)
		    break;
	    }
	}
    }

    private List<StackTraceElementSample> _samples = new ArrayList<StackTraceElementSample>();
}
