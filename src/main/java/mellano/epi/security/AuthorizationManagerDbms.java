/*
 * Loads group membership data from two database views into the builders of
 * AuthorizationManagerReader, using connections that the subclass supplies. loadUserMemberships
 * runs a parameterised query on UserView for one member and passes each non-null group name to a
 * BuilderUser. loadGroupToGroupMemberships reads all of GroupView and passes each owner and member
 * pair to a BuilderGroup. Both stop at the first entry the builder rejects, then close the result
 * set, statement and connection, and throw at most one AuthorizationException once cleanup is
 * done.
 */
package mellano.epi.security;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.management.ManagementException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public abstract class AuthorizationManagerDbms extends AuthorizationManagerReader {

	/**
	 * AuthorizationManagerDbms Constructor.
	 */

	public AuthorizationManagerDbms(HashMap initialSettings) throws ManagementException {
		super(initialSettings);
	}

	/**
	 * create a sql statement for getting user view
	 * with the user name as parameter
	 */
	private static String getUserProfileSqlStmt() {
		// With the constants below this gives Select * from UserView where GM_MEMBER = ?; the user
		// name is bound as a parameter rather than concatenated into the text.
		StringBuffer sqlStmt = new StringBuffer(selectPrefix);
		sqlStmt.append(userViewName);
		sqlStmt.append(" where ");
		sqlStmt.append(memberColName);
		sqlStmt.append(" = ?");
		return sqlStmt.toString();
	}

	/**
	 * get list of user group profiles from group view
	 */
	private String getGroupProfileSqlStmt() {
		// Gives Select * from GroupView with no filter, so every group pair is read on each load.
		StringBuffer sqlStmt = new StringBuffer(selectPrefix);
		sqlStmt.append(groupViewName);
		return sqlStmt.toString();
	}

	private static String getGroupColName() {
		return groupColName;
	}

	private static String getMemberColName() {
		return memberColName;
	}

	/**
	 * The subclass must implement to return a connection
	 * to database.
	 */
	protected abstract Connection getConnection();
   
	/**
	 * The null checks on the assembler, its name and the connection all run before anything is
	 * opened, so those failures need no cleanup. Only the null-assembler case throws
	 * EpiIllegalArgumentException; the rest throw AuthorizationException.
	 */
	protected void loadUserMemberships(BuilderUser assembler) {
		Connection thisConn = null;
		Statement thisStmt = null;
		ResultSet queryData = null;
		String dbGroupName;
		String sqlText;
		// Holds the failure to throw after the finally block, so a failure never skips the closing
		// of resources.
		AuthorizationException thisExcept = null;

		if (assembler == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "assembler"));

		String userName = assembler.getName();
		if (userName == null)
			throw new AuthorizationException(Msg.def.get(Msg.expGetErrorCN, "userName"));

		// create a sql statement for getting user view by userName
		sqlText = getUserProfileSqlStmt();
		
		// get DB connection
		thisConn = getConnection();
		if (thisConn == null)
			throw new AuthorizationException(Msg.def.get(Msg.expGetErrorCN, "DB Connection"));

		// query group info from database
		try {
			// create a Statement object
			PreparedStatement userStmt = thisConn.prepareStatement(sqlText);
			// Stored as a plain Statement so the shared cleanup code can close it.
			thisStmt = userStmt;
			userStmt.setString(1, userName);

			// retrieve records from the DB
			queryData = userStmt.executeQuery();

			// record processing loop
			while (queryData.next()) {
				// Only the group column is read, and rows whose group is null are skipped.
				dbGroupName = queryData.getString(groupColName);
				if (dbGroupName!=null) {
						// assemble the Group
					if (!assembler.assemble(dbGroupName)) {
						// A false return from the builder ends the loop, so later rows are not
						// read.
						thisExcept = new AuthorizationException(Msg.def.get( Msg.expUserAssembleCN,userName, dbGroupName));
						break;
					}
				}
			}

		} catch (Exception e) {
			// Any SQL or builder exception is wrapped as a build-user error that keeps the cause.
			thisExcept = new AuthorizationException(Msg.def.get( Msg.expBuildUserErrorCN), e);

		} finally {
			// release all allocated resources
			try {
				if (queryData != null)
					queryData.close();
			} catch (Exception e) {
				// If an error is already pending, the close failure's text goes into the new
				// message and the pending error becomes its cause. For example, a failed query
				// followed by a failed close yields a close-query error whose cause is the build
				// error.
				if (thisExcept != null)
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbQueryCN) + " " + e.toString(), thisExcept);
				else
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbQueryCN), e);
			}
			// Each close has its own try, so one failing close does not stop the next one from
			// running.
			try {
				if (thisStmt != null)
					thisStmt.close();
			} catch (Exception e) {
				if (thisExcept != null)
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbStmtCN) + " " + e.toString(), thisExcept);
				else
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbStmtCN), e);
			}
			try {
				// No null check is needed because thisConn was verified non-null before the try.
				thisConn.close();
			} catch (Exception e) {
				if (thisExcept != null)
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbConnCN) + " " + e.toString(), thisExcept);
				else
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbConnCN), e);
			}
		}

		if (thisExcept != null)
			throw thisExcept;
	}

	/**
	 * Unlike loadUserMemberships, a null builder raises AuthorizationException here, and no user
	 * name is needed.
	 */
	protected void loadGroupToGroupMemberships(BuilderGroup thisBuilder) {
		Connection thisConn = null;
		Statement thisStmt = null;
		ResultSet queryData = null;
		String owner;
		String member;
		AuthorizationException thisExcept = null;
		String gColName;
		String mColName;

		if (thisBuilder == null)
			throw new AuthorizationException(Msg.def.get( Msg.expBadParamCN, "thisBuilder"));

		// load user group/group
		thisConn = getConnection();
		if (thisConn == null)
			throw new AuthorizationException(Msg.def.get( Msg.expGetErrorCN, "DB Connection"));

		// create group/group SQL statement
		gColName = getGroupColName();
		mColName = getMemberColName();
		
		try {
			// create a Statement object
			thisStmt = thisConn.createStatement();
			// retrieve records from the DB
			queryData = thisStmt.executeQuery(getGroupProfileSqlStmt());
			// record processing loop
			while (queryData.next()) {
				// Both values are passed on even when null; the builder's result alone decides
				// whether the pair is accepted.
				owner = queryData.getString(gColName);
				member = queryData.getString(mColName);
				// assemble the Group
				if (!thisBuilder.assemble(owner, member)) {
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expGroupAssembleCN, owner, member));
					break;
				}
			}
		} catch (Exception e) {
			thisExcept = new AuthorizationException(Msg.def.get( Msg.expBuildGroupErrorCN), e);

		} finally {
			// release all allocated resources
			try {
				if (queryData != null)
					queryData.close();
			} catch (Exception e) {
				if (thisExcept != null)
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbQueryCN) + " " + e.toString(), thisExcept);
				else
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbQueryCN), e);
			}
			try {
				if (thisStmt != null)
					thisStmt.close();
			} catch (Exception e) {
				if (thisExcept != null)
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbStmtCN) + " " + e.toString(), thisExcept);
				else
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbStmtCN), e);
			}
			try {
				thisConn.close();
			} catch (Exception e) {
				if (thisExcept != null)
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbConnCN) + " " + e.toString(), thisExcept);
				else
					thisExcept = new AuthorizationException(Msg.def.get( Msg.expCloseDbConnCN), e);
			}
		}

		// At most one exception leaves the method, carrying any earlier failures as causes.
		if (thisExcept != null)
			throw thisExcept;
	}

	
	/**
	 * The queries and column reads above are built from these view and column names.
	 */
	private static String userViewName = "UserView";
	private static String groupViewName = "GroupView";
	private static String groupColName = "GM_Group";
	private static String memberColName = "GM_MEMBER";
	private static final String selectPrefix = "Select * from ";

}
