/*
 * Part of the DB2 stand-in (see DB2Driver): turns the DB2 forms that this
 * project's SQL uses and H2 lacks into H2 SQL, and keeps for each H2 statement
 * which DB2 parameter each of its '?' takes:
 * - BEGIN ATOMIC s1; s2; ... END becomes the statements s1, s2, ...
 * - TIMESTAMP('...') becomes the literal TIMESTAMP '...'
 * - CAST(? AS TIMESTAMP) - (COL + ? HOURS) < 0 becomes a DATEADD comparison
 * - CREATE FUNCTION name(p type, ...) ... RETURN expression is stored in the
 *   table DB2_STANDIN_FUNCTIONS, and each later call name(a, ...) is replaced
 *   by the expression with its parameters replaced by the arguments, as DB2
 *   inlines SQL scalar functions.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DB2Translator {

	/** one H2 statement and, for each of its '?', the DB2 parameter index */
	static class Part {
		final String m_sql;
		final int[] m_parameters;

		Part(String p_sql, int[] p_parameters) {
			m_sql = p_sql;
			m_parameters = p_parameters;
		}
	}

	private static final Pattern MARKER = Pattern.compile("\\{\\?(\\d+)\\}");
	private static final Pattern TIMESTAMP_FUNCTION = Pattern.compile("TIMESTAMP\\s*\\(\\s*('[^']*')\\s*\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern LABELED_DURATION = Pattern.compile(
		"CAST\\s*\\(\\s*(\\S+)\\s+AS\\s+TIMESTAMP\\s*\\)\\s*-\\s*\\(\\s*(\\w+)\\s*\\+\\s*(\\S+)\\s+HOURS\\s*\\)\\s*<\\s*0",
		Pattern.CASE_INSENSITIVE);
	private static final Pattern CREATE_FUNCTION = Pattern.compile(
		"\\s*CREATE\\s+FUNCTION\\s+(\\w+)\\s*\\((.*?)\\).*?\\bRETURN\\b(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Connection m_conn;
	/** function name to { parameter names..., body } */
	private final Map<String, String[]> m_functions = new LinkedHashMap<String, String[]>();

	DB2Translator(Connection p_conn) {
		m_conn = p_conn;
	}

	void loadFunctions() throws SQLException {
		if (!m_conn.getMetaData().getTables(null, "PUBLIC", "DB2_STANDIN_FUNCTIONS", null).next()) return;
		Statement l_stmt = m_conn.createStatement();
		try {
			ResultSet l_rset = l_stmt.executeQuery("SELECT NAME, PARAMETERS, BODY FROM DB2_STANDIN_FUNCTIONS");
			while (l_rset.next()) {
				define(l_rset.getString(1), l_rset.getString(2), l_rset.getString(3));
			}
		}
		finally {
			l_stmt.close();
		}
	}

	private void define(String p_name, String p_parameters, String p_body) {
		List<String> l_names = new ArrayList<String>();
		for (String l_parameter : split(p_parameters, ',')) {
			l_names.add(l_parameter.trim().split("\\s+")[0].toUpperCase(Locale.ROOT));
		}
		l_names.add(p_body.trim());
		m_functions.put(p_name.toUpperCase(Locale.ROOT), l_names.toArray(new String[0]));
	}

	List<Part> translate(String p_sql) throws SQLException {
		// number the '?' so that they can be followed wherever they move
		StringBuilder l_marked = new StringBuilder();
		int l_count = 0;
		boolean l_quoted = false;
		for (char l_c : p_sql.toCharArray()) {
			if (l_c == '\'') l_quoted = !l_quoted;
			if (l_c == '?' && !l_quoted) l_marked.append("{?").append(++l_count).append('}');
			else l_marked.append(l_c);
		}
		String l_sql = l_marked.toString().trim();

		Matcher l_create = CREATE_FUNCTION.matcher(l_sql);
		if (l_create.matches()) {
			return createFunction(l_create.group(1), l_create.group(2), l_create.group(3));
		}
		l_sql = TIMESTAMP_FUNCTION.matcher(l_sql).replaceAll("TIMESTAMP $1");
		l_sql = LABELED_DURATION.matcher(l_sql).replaceAll("CAST($1 AS TIMESTAMP) < DATEADD(HOUR, $3, $2)");
		for (Map.Entry<String, String[]> l_function : m_functions.entrySet()) {
			l_sql = inline(l_sql, l_function.getKey(), l_function.getValue());
		}

		List<String> l_statements = new ArrayList<String>();
		if (l_sql.toUpperCase(Locale.ROOT).startsWith("BEGIN ATOMIC")) {
			String l_body = l_sql.substring("BEGIN ATOMIC".length());
			l_body = l_body.substring(0, l_body.toUpperCase(Locale.ROOT).lastIndexOf("END"));
			l_statements.addAll(split(l_body, ';'));
		}
		else {
			l_statements.add(l_sql);
		}
		List<Part> l_parts = new ArrayList<Part>();
		for (String l_statement : l_statements) {
			List<Integer> l_sources = new ArrayList<Integer>();
			Matcher l_marker = MARKER.matcher(l_statement);
			while (l_marker.find()) l_sources.add(Integer.valueOf(l_marker.group(1)));
			int[] l_parameters = new int[l_sources.size()];
			for (int i = 0; i < l_parameters.length; i++) l_parameters[i] = l_sources.get(i).intValue();
			l_parts.add(new Part(MARKER.matcher(l_statement).replaceAll("?"), l_parameters));
		}
		return l_parts;
	}

	private List<Part> createFunction(String p_name, String p_parameters, String p_body) throws SQLException {
		define(p_name, p_parameters, p_body);
		Statement l_stmt = m_conn.createStatement();
		try {
			l_stmt.execute("CREATE TABLE IF NOT EXISTS DB2_STANDIN_FUNCTIONS (NAME VARCHAR(128) PRIMARY KEY, PARAMETERS VARCHAR(4000), BODY VARCHAR(32000))");
		}
		finally {
			l_stmt.close();
		}
		List<Part> l_parts = new ArrayList<Part>();
		l_parts.add(new Part("MERGE INTO DB2_STANDIN_FUNCTIONS KEY (NAME) VALUES ('" + p_name.toUpperCase(Locale.ROOT)
			+ "', '" + p_parameters.replace("'", "''") + "', '" + p_body.replace("'", "''") + "')", new int[0]));
		return l_parts;
	}

	/** replaces each call of p_name by the function's body */
	private static String inline(String p_sql, String p_name, String[] p_function) {
		Pattern l_call = Pattern.compile("\\b" + p_name + "\\s*\\(", Pattern.CASE_INSENSITIVE);
		Matcher l_matcher = l_call.matcher(p_sql);
		while (l_matcher.find()) {
			int l_end = closingParenthesis(p_sql, l_matcher.end());
			List<String> l_args = split(p_sql.substring(l_matcher.end(), l_end), ',');
			String l_body = p_function[p_function.length - 1];
			for (int i = 0; i < l_args.size(); i++) {
				l_body = l_body.replaceAll("(?i)\\b" + p_function[i] + "\\b", Matcher.quoteReplacement("(" + l_args.get(i).trim() + ")"));
			}
			p_sql = p_sql.substring(0, l_matcher.start()) + "(" + l_body + ")" + p_sql.substring(l_end + 1);
			l_matcher = l_call.matcher(p_sql);
		}
		return p_sql;
	}

	private static int closingParenthesis(String p_text, int p_from) {
		int l_depth = 1;
		boolean l_quoted = false;
		for (int i = p_from; i < p_text.length(); i++) {
			char l_c = p_text.charAt(i);
			if (l_c == '\'') l_quoted = !l_quoted;
			else if (!l_quoted && l_c == '(') l_depth++;
			else if (!l_quoted && l_c == ')' && --l_depth == 0) return i;
		}
		throw new IllegalArgumentException("unbalanced parentheses: " + p_text);
	}

	/** splits at p_separator outside quotes and parentheses; blank pieces are left out */
	static List<String> split(String p_text, char p_separator) {
		List<String> l_pieces = new ArrayList<String>();
		int l_depth = 0;
		int l_start = 0;
		boolean l_quoted = false;
		for (int i = 0; i <= p_text.length(); i++) {
			char l_c = i < p_text.length() ? p_text.charAt(i) : p_separator;
			if (l_c == '\'') l_quoted = !l_quoted;
			else if (!l_quoted && l_c == '(') l_depth++;
			else if (!l_quoted && l_c == ')') l_depth--;
			else if (!l_quoted && l_depth == 0 && l_c == p_separator) {
				if (p_text.substring(l_start, i).trim().length() > 0) l_pieces.add(p_text.substring(l_start, i).trim());
				l_start = i + 1;
			}
		}
		return l_pieces;
	}
}
