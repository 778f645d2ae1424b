/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.query;

/**
 * A paged query: the head's maxresults and firstresult, and the first body item as criteria
 * (a bean of the query's form, or a map without one).
 */
public class Query {
	private final int maxResults;
	private final int firstResult;
	private final Object criteria;

	public Query(int maxResults, int firstResult, Object criteria) {
		this.maxResults = maxResults;
		this.firstResult = firstResult;
		this.criteria = criteria;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public int getFirstResult() {
		return firstResult;
	}

	public Object getCriteria() {
		return criteria;
	}
}
