/*
 * Maintains subscription rows and keeps the HAS_SUBSCRIPTIONS flag on XYF_FILES consistent with
 * them. Each method sends one BEGIN ATOMIC compound statement, so the flag update and the insert
 * or delete on XYF_SUBSCRIPTIONS succeed or fail together. In each method the flag update runs
 * before the delete, because it has to see the subscription rows that are about to be removed.
 * Every method closes its statement in a finally block and rethrows SQLException as
 * InternalException.
 */
package com.bridelin.storageServer.notification.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.notification.sql.XYF_SUBSCRIPTIONS;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SubscriptionManagerSql extends com.bridelin.storageServer.notification.sql.SubscriptionManagerSql
{

    public void addSubscription(JDBCConnection p_dbcon, int p_subscriptionID, 
        int p_subscriptionGroup, int p_internalPrincipalID, int p_fileID, 
        String p_eventType, String p_deliveryType, String p_aggregationType, 
        Timestamp p_expirationDate) throws InternalException
    {
        PreparedStatement l_stmt= null;

        // Supplies both the column list and the matching placeholders for the insert, and later
        // the count used to place the update's parameter.
        SubscriptionSqlInsertion l_in= new SubscriptionSqlInsertion();
        try
        {
            try
            {
                // Setting the flag to 'Y' in the same atomic block means a file never gets a
                // subscription row without its flag, or the other way round.
                l_stmt= p_dbcon.prepareStatement("BEGIN ATOMIC " +
                    "INSERT INTO XYF_SUBSCRIPTIONS (" + l_in.getFieldsToInsert() + ") VALUES (" + l_in.getQuestionMarks(p_dbcon) + "); " +
                    "UPDATE XYF_FILES "+
                    " SET HAS_SUBSCRIPTIONS = 'Y' "+
                    "WHERE FILE_ID = ?; "+
                    "END ");

                SubscriptionSqlInsertion.SUBSCRIPTION_ID.set(l_stmt, p_subscriptionID);
                SubscriptionSqlInsertion.SUBSCRIPTION_GROUP.set(l_stmt, p_subscriptionGroup);
                SubscriptionSqlInsertion.SUBSCRIBER.set(l_stmt, p_internalPrincipalID);
                SubscriptionSqlInsertion.FILE_ID.set(l_stmt, p_fileID);
                SubscriptionSqlInsertion.EVENT_TYPE.set(l_stmt, p_eventType);
                SubscriptionSqlInsertion.DELIVERY_TYPE.set(l_stmt, p_deliveryType);
                SubscriptionSqlInsertion.AGGREGATION_TYPE.set(l_stmt, p_aggregationType);
                SubscriptionSqlInsertion.EXPIRATION_DATE.set(l_stmt, p_expirationDate);
                // the file id of the update follows the inserted fields
                int l_pos= l_in.getNumberOfFields();
                // The update's placeholder comes right after the insert's. For example, with eight
                // insert fields the file id is bound at position 9.
                XYF_SUBSCRIPTIONS.FILE_ID.set(l_stmt, ++l_pos, p_fileID);
                l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt= null;
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("SubscriptionManagerSql:83",l_sqe);
        }
    }


    public void delete(JDBCConnection p_dbcon, int p_subscriptionID)
    throws InternalException
    {
        PreparedStatement l_stmt= null;

        try
        {
            try
            {
                // The file's flag is cleared only when no subscription other than this one refers
                // to that file. If the id is unknown, the subquery yields NULL, no file is updated
                // and the delete removes nothing.
                l_stmt= p_dbcon.prepareStatement(
                    "BEGIN ATOMIC UPDATE XYF_FILES F   SET HAS_SUBSCRIPTIONS = 'N' "+
                      "WHERE F.FILE_ID = (SELECT FILE_ID FROM XYF_SUBSCRIPTIONS S                    WHERE S.SUBSCRIPTION_ID = ? )  " +
                        "AND NOT EXISTS (SELECT FILE_ID FROM XYF_SUBSCRIPTIONS                   WHERE FILE_ID = F.FILE_ID                   AND NOT SUBSCRIPTION_ID = ? ); "+
                    "DELETE FROM XYF_SUBSCRIPTIONS WHERE SUBSCRIPTION_ID = ? ; "+
                    "END ");

                // All three placeholders take the same subscription id: the file lookup, the
                // exclusion in NOT EXISTS, and the delete.
                XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID.set(l_stmt,1,p_subscriptionID);
                XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID.set(l_stmt,2,p_subscriptionID);
                XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID.set(l_stmt,3,p_subscriptionID);

                l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt= null;
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("SubscriptionManagerSql:280",l_sqe);
        }
    }


    public void deleteAllExpired(JDBCConnection p_dbcon)
    throws InternalException
    {
        PreparedStatement l_stmt= null;
        try
        {
            try
            {
                // The update clears the flag on every file that has no subscription with a NULL
                // expiration date or one later than now. This includes files that have no
                // subscriptions at all. The delete then removes rows whose date is at or before
                // now.
                l_stmt= p_dbcon.prepareStatement(
                    "BEGIN ATOMIC UPDATE XYF_FILES F   SET HAS_SUBSCRIPTIONS = 'N' "+
                     "WHERE FILE_ID NOT IN   (SELECT FILE_ID FROM XYF_SUBSCRIPTIONS    WHERE FILE_ID = F.FILE_ID          AND (EXPIRATION_DATE IS NULL               OR EXPIRATION_DATE > ? )); " +
                     "DELETE FROM XYF_SUBSCRIPTIONS "+
                     "WHERE (EXPIRATION_DATE IS NOT NULL AND EXPIRATION_DATE <= ?); "+
                     "END ");

                // One timestamp is used for both statements so they agree on the cutoff. A
                // subscription expiring exactly at l_now counts as expired, because the update
                // keeps only those with a date greater than l_now and the delete removes those
                // with a date less than or equal to it.
                final java.sql.Timestamp l_now= ServletUtil.getGMT();
                XYF_SUBSCRIPTIONS.EXPIRATION_DATE.set(l_stmt,1,l_now);
                XYF_SUBSCRIPTIONS.EXPIRATION_DATE.set(l_stmt,2,l_now);

                l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt= null;
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("SubscriptionManagerSql:456",l_sqe);
        }
    }


    public void deleteAllForFile(JDBCConnection p_dbcon, int p_fileID)
    throws InternalException
    {
        PreparedStatement l_stmt= null;
        try
        {
            try
            {
                // Removing every subscription for the file always leaves it with none, so the flag
                // is cleared unconditionally.
                l_stmt= p_dbcon.prepareStatement("BEGIN ATOMIC "+
                "UPDATE XYF_FILES SET HAS_SUBSCRIPTIONS = 'N' WHERE FILE_ID = ?; "+
                "DELETE FROM XYF_SUBSCRIPTIONS WHERE FILE_ID = ?; "+
                "END ");

                XYF_SUBSCRIPTIONS.FILE_ID.set(l_stmt,1,p_fileID);
                XYF_SUBSCRIPTIONS.FILE_ID.set(l_stmt,2,p_fileID);

                l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt= null;
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("SubscriptionManagerSql:215",l_sqe);
        }
    }


    public void deleteAllForSubscriber(JDBCConnection p_dbcon, int p_internalPrincipalID)
    throws InternalException
    {
        PreparedStatement l_stmt= null;
        try
        {
            try
            {
                // Clears the flag only on files this subscriber subscribes to and that no other
                // subscriber uses. A file shared with another subscriber keeps 'Y'.
                l_stmt= p_dbcon.prepareStatement(
                    "BEGIN ATOMIC UPDATE XYF_FILES F   SET HAS_SUBSCRIPTIONS = 'N' "+
                      "WHERE FILE_ID IN   (SELECT FILE_ID FROM XYF_SUBSCRIPTIONS    WHERE SUBSCRIBER = ?    "+
                         "AND NOT EXISTS (SELECT FILE_ID FROM XYF_SUBSCRIPTIONS                    WHERE FILE_ID = F.FILE_ID                    AND SUBSCRIBER != ? )  "+
                        "); "+
                    "DELETE FROM XYF_SUBSCRIPTIONS WHERE SUBSCRIBER = ?; "+
                    "END ");

                // Positions 1 to 3 all take the subscriber: the files to consider, the "other
                // subscriber" exclusion, and the delete.
                XYF_SUBSCRIPTIONS.SUBSCRIBER.set(l_stmt,1,p_internalPrincipalID);
                XYF_SUBSCRIPTIONS.SUBSCRIBER.set(l_stmt,2,p_internalPrincipalID);
                XYF_SUBSCRIPTIONS.SUBSCRIBER.set(l_stmt,3,p_internalPrincipalID);

                l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                  l_stmt.close();
                  l_stmt= null;
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("SubscriptionManagerSql:184",l_sqe);
        }
    }

    /**
     * Version header registered with ClassVersionCache at class load.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sql/db2/SubscriptionManagerSql.java,v 42.2 2004/05/05 23:59:26 tpike Exp $");
}
