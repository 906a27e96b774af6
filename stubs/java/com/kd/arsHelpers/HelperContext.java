/* Stand-in for the helper library over the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.kd.arsHelpers;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;

import java.util.List;

/**
 * Connection settings of one user on one server, holding the ARServerUser that does the work.
 */
public class HelperContext {
	private final String user;
	private final String password;
	private final String server;
	private final int tcpPort;
	private final int rpcPort;
	private Integer clientType;
	private String authentication;
	private final ARServerUser context;

	public HelperContext(String user, String pwd, String server, int tcp, int rpc) {
		this(user, pwd, server, tcp, rpc, null);
	}

	public HelperContext(String user, String pwd, String server, int tcp, int rpc, Integer clientType) {
		this.user = user;
		this.password = pwd;
		this.server = server;
		this.tcpPort = tcp;
		this.rpcPort = rpc;
		this.clientType = clientType;
		this.context = new ARServerUser(user, pwd, server);
	}

	public ARServerUser getContext() {
		return context;
	}

	/** A new ARServerUser with the same user, password, server and impersonation. */
	public ARServerUser getContextCopy() {
		ARServerUser copy = new ARServerUser(context.getUser(), context.getPassword(), context.getServer());
		copy.setImpersonatedUser(context.getImpersonatedUser());
		return copy;
	}

	/** A new HelperContext with the same settings and impersonation. */
	public HelperContext getCopy() {
		HelperContext copy = new HelperContext(user, password, server, tcpPort, rpcPort, clientType);
		copy.authentication = authentication;
		copy.setImpersonatedUser(context.getImpersonatedUser());
		return copy;
	}

	/** The effective user: the impersonated one if any. */
	public String getUserName() {
		return context.getEffectiveUser();
	}

	public String getServer() {
		return context.getServer();
	}

	public String getPassword() {
		return context.getPassword();
	}

	public void login() throws ARException {
		context.login();
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public void setClientType(int clientType) {
		this.clientType = Integer.valueOf(clientType);
	}

	/** Acts as the named user from now on; null ends the impersonation. */
	public void setImpersonatedUser(String name) {
		context.setImpersonatedUser(name);
	}

	/** Impersonates the user once the name and password are checked as a login would. */
	public void setImpersonatedUser(String name, String password, String authentication) throws ARException {
		new ARServerUser(name, password, server).login();
		context.setImpersonatedUser(name);
	}

	public boolean isAdminUser() {
		return userIsMemberOfGroup("Administrator");
	}

	public boolean userIsMemberOfGroup(String group) {
		return context.getUserGroups().contains(group);
	}

	/** True when the effective user belongs to any one of the groups. */
	public boolean userIsMemberOfGroup(String[] groups) {
		List<String> userGroups = context.getUserGroups();
		for (String group : groups) {
			if (userGroups.contains(group)) {
				return true;
			}
		}
		return false;
	}
}
