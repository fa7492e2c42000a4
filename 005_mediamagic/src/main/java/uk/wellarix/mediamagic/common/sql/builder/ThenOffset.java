/*
 * Adds offset paging to a query. asIterator yields rows one at a time and asPartialLists yields
 * whole pages; both rerun the query, advancing the offset by pageSize per page, until a page comes
 * back empty. The row constructor is made once in build from a one-row query and reused for every
 * page. Each Iterable hands out the same single iterator, so it can be traversed only once.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import uk.wellarix.mediamagic.common.test.FrameWork;
import uk.wellarix.mediamagic.core.data.Pair;

public interface ThenOffset {
	public Offset offset(int offset);

	default public <T> Iterable<T> asIterator(int pageSize,FinisherBase.FinisherFunction<T> finisher) throws SQLException {
		final FinisherIterator<T> i = FinisherIterator.build(this,pageSize,finisher);
		return (() -> i);
	}

	default public <T> Iterable<List<T>> asPartialLists(int pageSize,FinisherBase.FinisherFunction<T> finisher) throws SQLException {
		final PartialListIterator<T> i = PartialListIterator.build(this,pageSize,finisher);
		return (() -> i);
	}

	public static class FinisherIterator<T> implements Iterator<T> {
		/**
		 * Iterates over the query results one row at a time, fetching them
		 * from the database in pages of limit rows.
		 *
		 * @param <T>
		 */

		private T next;
		private List<T> list = List.of();
		/**
		 * cursor indexes the next unread row in list; offset is the row offset of the next page to
		 * query.
		 */
		int cursor = 0;
		int offset = 0;
		final int limit;
		final FinisherBase.FinisherConstructor<T> create;
		final ThenOffset sql;

		private FinisherIterator(int limit,ThenOffset sql,FinisherBase.FinisherConstructor<T> finisher) {
			this.limit = limit;
			this.sql = sql;
			this.create = finisher;
			// Fetches ahead in the constructor so hasNext can answer; an SQLException surfaces as
			// RuntimeException.
			next = getNext();
		}

		private static <T> FinisherIterator<T> build(ThenOffset sql,int limit,FinisherBase.FinisherFunction<T> f) throws SQLException {
			// A query limited to one row at offset 0 sets up the constructor once; the pages below
			// reuse it.
			final FinisherBase.FinisherConstructor<T> create = sql.offset(0).limit(1).as(f::setup);
			return new FinisherIterator<>(limit,sql,create);

		}




		@Override
		public T next() {
			T result = next;
			next = getNext();
			return result;
		}

		@Override
		public boolean hasNext() {
			// A null next ends iteration, so a row mapped to null also stops it.
			return next != null;
		}


		/**
		 * With pageSize 10 and 25 rows, pages at offsets 0, 10 and 20 return 10, 10 and 5 rows,
		 * and a fourth query at offset 30 comes back empty, giving null. cursor becomes 1 because
		 * row 0 is returned directly.
		 */
		public T getNext() {
			if (list.size() > cursor) {
				T r = list.get(cursor);
				cursor++;
				return r;
			} else {
				try {
					list = sql.offset(offset).limit(limit).asList(rs -> create);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
				if (list.isEmpty())
					return null;
				cursor = 1;
				offset += limit;
				return list.get(0);
			}
		}
	}


	public static class PartialListIterator<T> implements Iterator<List<T>> {
		List<T> next;
		int offset = 0;
		final int limit;
		final FinisherBase.FinisherConstructor<T> create;
		final ThenOffset sql;

		private PartialListIterator(int limit,ThenOffset sql,FinisherBase.FinisherConstructor<T> finisher) {
			this.limit = limit;
			this.sql = sql;
			this.create = finisher;
			next = getNext();
		}

		private static <T> PartialListIterator<T> build(ThenOffset sql,int limit,FinisherBase.FinisherFunction<T> f) throws SQLException {
			final FinisherBase.FinisherConstructor<T> create = sql.offset(0).limit(1).as(f::setup);
			return new PartialListIterator<>(limit,sql,create);

		}




		@Override
		public List<T> next() {
			List<T> result = next;
			next = getNext();
			return result;
		}

		@Override
		public boolean hasNext() {
			// Each next() already queries the following page, so 25 rows at pageSize 10 run four
			// queries and yield lists of 10, 10 and 5.
			return next.isEmpty() == false;
		}


		public List<T> getNext() {
			try {
				final List<T> l = sql.offset(offset).limit(limit).asList(r -> create);
				offset += limit;
				return l;
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		FrameWork.startNoFrame("automagic_abm");
		// Prints id and code pairs from the stock table, ordered by code, ten to a list.
		Iterable<List<Pair<Integer, String>>> iter = SQLBuilder.create().select("id","code").from("stock").orderBy("code").asPartialLists(10,rx ->  r -> new Pair<>(r.getInt(1), r.getString(2)));
		for(List<Pair<Integer,String>> p : iter) {
			System.out.println(p.toString());
		}
	}
}
