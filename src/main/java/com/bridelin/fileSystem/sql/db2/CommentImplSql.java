/*
 * Copies every comment of one file to another file and builds a search condition that matches
 * files by the text of their comments. The copy runs in two steps: it first counts the source
 * file's comments, then reserves that many IDs from the sequence generator. A single
 * INSERT...SELECT then writes all the copies, numbering them from the start of the reserved range.
 * whereSql adds an EXISTS subquery to the caller's WHERE text and queues the matching bind value.
 */
package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.webdav.api.BadRequestException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Vector;

public class CommentImplSql extends com.bridelin.fileSystem.sql.CommentImplSql
{
	//VERSION OF THIS CLASS
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/CommentImplSql.java,v 42.2 2004/05/28 01:13:52 jsample Exp $");

	/**
	 * copy the comments associate with the FromFileID to the ToFileID  Note: This method will not
	 * copy over comments for directories contained within p_fromFileID. It is the responsibility
	 * of the caller to call copyAllComments on the directories.
	 *
	 * @param p_dbcon                JDBCConnection
	 * @param p_fromFileID           int 
	 * @param p_fromServerID         int
	 * @param p_toFileID             int
	 * @param p_toServerID           int
	 * @throws InternalException
	 */

	 public void copyAllComments(JDBCConnection p_dbcon, int p_fromFileID, int p_fromServerID, int p_toFileID, int p_toServerID) throws InternalException
	{
		//COUNT THE COMMENTS OF THE FROM FILE
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		int l_commentCount = 0;

		try
		{
			// The count sets the size of the ID range reserved below, so it must come before the
			// insert.
			String l_query1 = "SELECT COUNT(-1) FROM XYF_COMMENTS WHERE FILE_ID=? AND SERVER_ID=?";

			try
			{
				l_stmt = p_dbcon.prepareStatement(l_query1);
				l_stmt.setInt(1, p_fromFileID);
				l_stmt.setInt(2, p_fromServerID);

				l_rset = l_stmt.executeQuery();

				if (l_rset.next())
				{
					l_commentCount = l_rset.getInt(1);
				}
			}
			finally
			{
				// The result set and statement are nulled here so that l_stmt can be reused for
				// the insert.
				if (l_rset != null)
				{
					l_rset.close();
					l_rset = null;
				}
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		} catch (SQLException l_sqe)
		{
			throw new InternalException("CommentImplSql:198", l_sqe);
		}

		// With no comments, no IDs are reserved and nothing is inserted.
		if (l_commentCount > 0)
		{
			// The call reserves l_commentCount consecutive comment IDs, and the returned value is
			// the first of them.
			int l_nextSequenceNum = SequenceGenerator.getRangeBegin("xyf_comments", l_commentCount);

			//ISSUE THE NEW QUERY
			try
			{
				// The self-join ranks each source comment by counting the comments of the same
				// file whose ID is not above its own, so the new ID is rank minus one plus the
				// range start. For example, source IDs 7, 12 and 30 with a start of 100 become
				// 100, 101 and 102.
				String l_query = "INSERT INTO XYF_COMMENTS(COMMENT_ID, COMMENT_NAME, FILE_ID, SERVER_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT) "+ 
									" SELECT COUNT(*) - 1 + (?+0), C1.COMMENT_NAME, ?+0, ?+0, C1.AUTHOR_ID, C1.CREATION_DATE, C1.COMMENT_TEXT "+ 
									" FROM XYF_COMMENTS C1, XYF_COMMENTS C2 "+ 
									" WHERE C1.COMMENT_ID >= C2.COMMENT_ID AND C1.FILE_ID = C2.FILE_ID "+ 
									" AND C1.SERVER_ID = C2.SERVER_ID "+ 
									" AND C1.FILE_ID = ? AND C1.SERVER_ID = ? "+ 
									" GROUP BY C1.COMMENT_ID, C1.COMMENT_NAME, C1.COMMENT_TEXT, C1.AUTHOR_ID, C1.CREATION_DATE, C1.FILE_ID, C1.SERVER_ID "+ 
									" ORDER BY 1 ";

				try
				{
					l_stmt = p_dbcon.prepareStatement(l_query);

					l_stmt.setInt(1, l_nextSequenceNum);
					l_stmt.setInt(2, p_toFileID);
					l_stmt.setInt(3, p_toServerID);
					l_stmt.setInt(4, p_fromFileID);
					l_stmt.setInt(5, p_fromServerID);

					l_stmt.execute();

				}
				finally
				{
					if (l_stmt != null)
					{
						l_stmt.close();
						l_stmt = null;
					}
				}
			} catch (SQLException l_sqe)
			{
				// The codes 198 and 243 tell a failed count apart from a failed insert.
				throw new InternalException("CommentImplSql:243", l_sqe);
			}
		}
	}

	/**
	 * The subquery is tied to the caller's row through the alias XF, so the caller's FROM clause
	 * must define XF with a FILE_ID column.
	 */
	public void whereSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, String p_value, boolean p_isCaseSensitive) throws ParseException, BadRequestException
	{
		p_where.append(" EXISTS (SELECT ");
		p_where.append("XC.FILE_ID FROM XYF_COMMENTS XC WHERE ");
		if (!p_isCaseSensitive)
		{
			p_where.append(" UPPER(");
		}
		p_where.append("XC.COMMENT_TEXT");
		if (!p_isCaseSensitive)
		{
			p_where.append(") ");
		} else
		{
			p_where.append(" ");
		}
		p_where.append(" LIKE");
		if (!p_isCaseSensitive)
		{
			p_where.append(" UPPER(");
		}
		p_where.append(" ?||'' ");
		if (!p_isCaseSensitive)
		{
			p_where.append( ")" );
		}
		p_where.append(" AND XC.FILE_ID = XF.FILE_ID) ");

		// The value is escaped and wrapped in % signs so it matches anywhere in the comment text.
		// For example, "draft" becomes "%draft%". The bind is queued as a one-element array, in
		// the same order as the placeholders.
		String[] l_searchString =
		{
			"%" + JDBCUtil.escapeDavLikeString(p_value) + "%"
		};
		p_whereBinds.addElement(l_searchString);
	}

}
