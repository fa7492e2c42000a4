/*
 * Holds one swappable global peer for telephone blacklist lookups and updates. The static block
 * installs PgPeer, which reads and writes the blacklist table over pooled connections and closes
 * each connection in a finally block.
 */
package uk.wellarix.mediamagic.data;

import java.sql.Connection;
import java.sql.SQLException;

import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;

public abstract class GlobalPeer {

	static {
		set(new PgPeer());
	}

	/**
	 * Has no initializer, so the value set by the static block above is kept; volatile so that a
	 * later set is seen by other threads.
	 */
	public static volatile GlobalPeer instance;

	public static GlobalPeer get() { return instance; }
	public static void set(GlobalPeer instance) { GlobalPeer.instance = instance; }

	public abstract boolean isTelephoneBlackListed(String telephoneNo) throws SQLException;

	public abstract void addTelephoneToBlackList(String telNo) throws SQLException;

	protected GlobalPeer() {}


	private static class PgPeer extends GlobalPeer {

		@Override
		public boolean isTelephoneBlackListed(String telephoneNo) throws SQLException {
			Connection c = MagicConnectionPool.getConnection();
			try {
				SQLUtils u = new SQLUtils(c);
				// Whitespace is stripped first, so "0123 456" is looked up as "0123456"; a missing
				// row or a false value counts as not blacklisted.
				Boolean r = (Boolean)u.getScalar("SELECT blacklisted FROM blacklist WHERE telephone_no = %s", telephoneNo.replaceAll("\\s", ""));

				return r != null && r == true;
			}
			finally {
				c.close();
			}
		}

		@Override
		public void addTelephoneToBlackList(String telNo) throws SQLException {
			telNo = telNo.replaceAll("\\s", "");

			Connection c = MagicConnectionPool.getConnection(true);
			try {
				SQLUtils u = new SQLUtils(c);

				Boolean blacklisted = (Boolean)u.getScalar("SELECT blacklisted FROM blacklist WHERE telephone_no = %s", telNo);
				// A missing row gets an insert marked manual and blacklisted, a false row is
				// updated to true, and a true row is left alone.
				if(blacklisted == null) {
					u.insert("blacklist", "telephone_no", telNo, "manual", true, "blacklisted", true);
				}
				else if(!blacklisted) {
					u.execute("UPDATE blacklist SET blacklisted = true WHERE telephone_no = %s", telNo);
				}
			}
			finally {
				c.close();
			}
		}

	}
}
