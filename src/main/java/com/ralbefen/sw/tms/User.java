/*
 * Holds a user's id, type and sub-user ids, plus an IP set after construction; getInfoService uses
 * the type and sub-user ids to decide which services the user may see.
 */
package com.ralbefen.sw.tms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class User {
    private static final Logger logger = LoggerFactory.getLogger(User.class);
    private String m_sUserId;
    private int m_iUserType;
    private String[] m_sSubUsersId;
    private String m_sUserIp;

    public User(String sUserid, int iUsertype, String[] sSubUsersId) {
        m_sUserId = sUserid;
        m_iUserType = iUsertype;
        m_sSubUsersId = sSubUsersId;
    }

    public String getIp() {
        return m_sUserIp;
    }

    public void setIp(String _sIp) {
        m_sUserIp = _sIp;
    }
    public String getId() {
        return m_sUserId;
    }

    public int getType() {
        return m_iUserType;
    }

    public String[] getSubUsersId() {
        return m_sSubUsersId;
    }

    /**
     * Sub-user ids come after a line break, each in brackets: ids {"a","b"} end the text with
     * "\r\n[a][b]", and an empty array adds nothing.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("user_id = ");
        sb.append(m_sUserId);
        sb.append(" ");

        sb.append("user_type = ");
        sb.append(m_iUserType);
        sb.append(" ");

        sb.append("user_ip = ");
        sb.append(m_sUserIp);

        for (int i = 0; i < m_sSubUsersId.length; i++) {
            if (i == 0) {
                sb.append("\r\n");
            }
            sb.append("[" + m_sSubUsersId[i] + "]");
        }

        return sb.toString();
    }
}
