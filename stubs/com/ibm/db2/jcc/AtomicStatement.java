/*
 * Part of the DB2 stand-in (see DB2Driver): a PreparedStatement made of the
 * H2 statements that one DB2 statement was translated into. Parameter i of
 * the DB2 statement is set on every place the translation moved it to; a
 * BEGIN ATOMIC block runs its statements in order inside a savepoint and
 * rolls back to it when one fails.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

class AtomicStatement implements InvocationHandler {
	private final Connection m_conn;
	private final List<PreparedStatement> m_stmts = new ArrayList<PreparedStatement>();
	private final List<DB2Translator.Part> m_parts;

	AtomicStatement(Connection p_conn, List<DB2Translator.Part> p_parts) throws SQLException {
		m_conn = p_conn;
		m_parts = p_parts;
		try {
			for (DB2Translator.Part l_part : p_parts) {
				m_stmts.add(p_conn.prepareStatement(l_part.m_sql));
			}
		}
		catch (SQLException l_se) {
			for (PreparedStatement l_stmt : m_stmts) l_stmt.close();
			throw l_se;
		}
	}

	public Object invoke(Object p_proxy, Method p_method, Object[] p_args) throws Throwable {
		String l_name = p_method.getName();
		if (l_name.startsWith("set") && p_args != null && p_args.length >= 2 && p_args[0] instanceof Integer) {
			int l_index = ((Integer)p_args[0]).intValue();
			for (int i = 0; i < m_parts.size(); i++) {
				int[] l_sources = m_parts.get(i).m_parameters;
				for (int j = 0; j < l_sources.length; j++) {
					if (l_sources[j] == l_index) {
						Object[] l_args = p_args.clone();
						l_args[0] = Integer.valueOf(j + 1);
						call(m_stmts.get(i), p_method, l_args);
					}
				}
			}
			return null;
		}
		if (m_stmts.size() > 1 && (l_name.equals("execute") || l_name.equals("executeUpdate")) && p_args == null) {
			Savepoint l_savepoint = m_conn.setSavepoint();
			int l_count = 0;
			try {
				for (PreparedStatement l_stmt : m_stmts) {
					l_stmt.execute();
					l_count += Math.max(l_stmt.getUpdateCount(), 0);
				}
			}
			catch (SQLException l_se) {
				m_conn.rollback(l_savepoint);
				throw l_se;
			}
			return l_name.equals("execute") ? Boolean.FALSE : Integer.valueOf(l_count);
		}
		if (l_name.equals("close") || l_name.equals("clearParameters")) {
			for (PreparedStatement l_stmt : m_stmts) call(l_stmt, p_method, p_args);
			return null;
		}
		return call(m_stmts.get(0), p_method, p_args);
	}

	static Object call(Object p_target, Method p_method, Object[] p_args) throws Throwable {
		try {
			return p_method.invoke(p_target, p_args);
		}
		catch (InvocationTargetException l_ite) {
			throw l_ite.getCause();
		}
	}
}
