/*
 * A managed server whose reported type is Const.ServerType.LTS; it adds nothing else.
 */
package com.ralbefen.sw.tms.server;

import com.ralbefen.sw.tms.tm.Const;

public class LtsServer extends GenericServer {

	public LtsServer(String sServerId, int iServerStatus) {
		super(sServerId, iServerStatus);
	}

	@Override
	public int getServerType() {
		return Const.ServerType.LTS;
	}
}
