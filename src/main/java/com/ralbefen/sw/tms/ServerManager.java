/*
 * Keeps a process-wide registry of child servers of five types (LTS, MTS, ITS, MPS, BSE), keyed by
 * server id. The registry is built from the server lists in servers.conf and from each server's
 * .conf and .execinfo files under a per-type conf directory. Every edit is written to those files
 * and then mirrored in the static in-memory copies: global config, per-server config and exec
 * info, and the servers.conf text. Status reports from running servers update the registry
 * entries. Start and stop requests fill a script template with the server's settings and send it
 * to that server's watchdog over a WdConnector. A single lock object guards status changes,
 * additions and removals.
 */
package com.ralbefen.sw.tms;

import com.ralbefen.common.util.FileUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.sw.tms.server.BseServer;
import com.ralbefen.sw.tms.server.GenericServer;
import com.ralbefen.sw.tms.server.ItsServer;
import com.ralbefen.sw.tms.server.LtsServer;
import com.ralbefen.sw.tms.server.MpsServer;
import com.ralbefen.sw.tms.server.MtsServer;
import com.ralbefen.sw.tms.service.Service;
import com.ralbefen.sw.tms.tm.BseServerInfo;
import com.ralbefen.sw.tms.tm.Const;
import com.ralbefen.sw.tms.tm.DuplicateKeyException;
import com.ralbefen.sw.tms.tm.FileException;
import com.ralbefen.sw.tms.tm.InsufficientInfoException;
import com.ralbefen.sw.tms.tm.InvalidFormatException;
import com.ralbefen.sw.tms.tm.ItsServerInfo;
import com.ralbefen.sw.tms.tm.LtsServerInfo;
import com.ralbefen.sw.tms.tm.MpsServerInfo;
import com.ralbefen.sw.tms.tm.MtsServerInfo;
import com.ralbefen.sw.tms.tm.ServerInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerManager {
    private static final Logger logger = LoggerFactory.getLogger(ServerManager.class);
    
    /**
     * Entry-point class names for each server type, one start and one stop class; executeProcess
     * passes the chosen one to the template as MAIN_CLASS.
     */
    private static final String LTS_START_CLASS = "com.ralbefen.lts.LtsStart";
    private static final String LTS_STOP_CLASS = "com.ralbefen.lts.LtsStop";
    private static final String MTS_START_CLASS = "com.ralbefen.mts.MtsStart";
    private static final String MTS_STOP_CLASS = "com.ralbefen.mts.MtsStop";
    private static final String ITS_START_CLASS = "com.ralbefen.its.ItsStart";
    private static final String ITS_STOP_CLASS = "com.ralbefen.its.ItsStop";
    private static final String MPS_START_CLASS = "com.ralbefen.mps.MpsStart";
    private static final String MPS_STOP_CLASS = "com.ralbefen.mps.MpsStop";
    private static final String BSE_START_CLASS = "com.ralbefen.bse.BseStart";
    private static final String BSE_STOP_CLASS = "com.ralbefen.bse.BseStop";
    
    /**
     * Full text of servers.conf, kept in step with the file by addServer and removeServer;
     * initServerInfo parses it into properties whose keys are server type names and whose values
     * are comma-separated id lists.
     */
    private static String m_sServers;
    private static String m_sGlobal;
    /**
     * Content of default.execinfo plus a trailing CRLF; it is prefixed to every server's own exec
     * info whenever that exec info is loaded or set.
     */
    private static String m_sExecInfo;
    /**
     * Registry of known servers by id, filled by initServerInfo and addServer and emptied by
     * removeServer; the value's runtime class matches its server type, which setInfoServer relies
     * on when it casts.
     */
    private static Hashtable<String, GenericServer> m_hServer;
    
    /**
     * Monitor held while a server's status is read or changed, while servers are added or removed,
     * and while executeProcess reads a server's settings; plain lookups such as hasServer and
     * getInfoServer do not take it.
     */
    private static Object m_oServerInfoLock;
    /**
     * Base directory for all configuration; getConfRoot appends a per-type subdirectory to it.
     */
    private static String m_sConfRoot;
    
    /**
     * Must run once before any other method, because m_hServer and m_oServerInfoLock stay null
     * until it does. For example, a root of "/srv/x" gives a conf root of "/srv/x/conf" and reads
     * "/srv/x/conf/tms/global.conf".
     */
    public static void init(String strServerRoot) throws Exception{
        m_oServerInfoLock = new Object();
        m_sConfRoot = strServerRoot + "/conf";
        
        m_sGlobal = FileUtil.readFileToString(getConfRoot(Const.ServerType.TMS) + "/global.conf");
        // m_sExecInfo and m_sServers must be loaded before initServerInfo runs: it parses
        // m_sServers and prefixes m_sExecInfo to each server's exec info. The CRLF keeps the
        // default block and the server block on separate lines.
        m_sExecInfo = FileUtil.readFileToString(getConfRoot(Const.ServerType.TMS) + "/default.execinfo") + "\r\n";
        m_sServers = FileUtil.readFileToString(getConfRoot(Const.ServerType.TMS) + "/servers.conf");
        
        initServerInfo();
    }
    
    /**
     * Builds a fresh snapshot mapping each server id to its numeric type as a string; for example,
     * an LTS id maps to String.valueOf(Const.ServerType.LTS). The order follows Hashtable
     * enumeration and is unspecified.
     */
    public static Properties getServerTypes() {
        Properties p = new Properties();
        Enumeration<GenericServer> enu = m_hServer.elements();
        while(enu.hasMoreElements()) {
            GenericServer genericServer = enu.nextElement();
            p.setProperty(genericServer.getServerId(), String.valueOf(genericServer.getServerType()));
        }
        return p;
    }
    
    public static String getGlobal() {
        return m_sGlobal;
    }
    
    /**
     * Writes the file first, so if the write throws, the in-memory global config stays unchanged.
     */
    public static void setGlobal(String sContent) throws FileException, IOException {
        FileUtil.writeStringToFile(getConfRoot(Const.ServerType.TMS) + "/global.conf", sContent);
        m_sGlobal = sContent;
    }
    
    public static String getServers() {
        return m_sServers;
    }
    
    /**
     * Returns -1 for a null id or an unknown id; startServer and stopServer treat -1, like any
     * other unmatched type, as a request to refuse.
     */
    public static int getServerType(String _sServerId) {
        if(_sServerId == null) {
            return -1;
        }
        GenericServer genericServer = m_hServer.get(_sServerId);
        if(genericServer == null) {
            return -1;
        }
        return genericServer.getServerType();
    }
    
    /**
     * Joins id=status pairs of MTS servers only, separated by '|'; two MTS servers give
     * "m1=S1|m2=S2", where S is each getServerStatus value, and no MTS servers give "". The bFirst
     * flag keeps a separator from leading the string.
     */
    public static String getMtsOnOff() {
        StringBuffer sb = new StringBuffer();
        
        // Holding the lock keeps the statuses consistent with concurrent setInfoServer and
        // setServerStopped calls while the string is built.
        synchronized(m_oServerInfoLock) {
            boolean bFirst = true;
            Enumeration<GenericServer> enu = m_hServer.elements();
            while(enu.hasMoreElements()) {
                GenericServer genericServer = enu.nextElement();
                if(genericServer.getServerType() == Const.ServerType.MTS) {
                    if(bFirst) {
                        bFirst = false;
                    } else {
                        sb.append('|');
                    }
                    sb.append(genericServer.getServerId());
                    sb.append('=');
                    sb.append(genericServer.getServerStatus());
                }
            }
        }
        return sb.toString();
    }
    
    public static String getConfigServer(String sServerId) {
        GenericServer genericServer = m_hServer.get(sServerId);
        return genericServer == null ? "" : genericServer.getConfig();
    }
    
    /**
     * The global config comes first, then CRLF, then the server's own config; an unknown id yields
     * "" rather than the global config alone.
     */
    public static String getConfigServerAndGlobal(String sServerId) {
        GenericServer genericServer = m_hServer.get(sServerId);
        return genericServer == null ? "" : m_sGlobal + "\r\n" + genericServer.getConfig();
    }
    
    
    /**
     * A null or unknown id returns silently. Only the status change happens under the lock.
     */
    public static void setServerStopped(String sServerId) throws IOException {
        GenericServer genericServer = null;
        
        if(sServerId == null) return;
        
        synchronized(m_oServerInfoLock) {
            genericServer = m_hServer.get(sServerId);
            if(genericServer == null) return;
            genericServer.setServerStatus(Const.ServerStatus.STOPPED);
        }
        // Called after the lock is released; this marks every service of this server with "O"
        // through ServiceManager.
        ServiceManager.setAllServiceStatusO4RW(sServerId, "O");
    }
    
    /**
     * Copies a status report into the registry entry and forces the status to RUNNING. The return
     * value is true when the server was not RUNNING before this report, so callers can detect a
     * (re)start. The ServerInfo subclass must match the registered type; otherwise the cast throws
     * ClassCastException.
     */
    public static boolean setInfoServer(String sServerId, ServerInfo sServerInfo) throws InvalidFormatException {
        boolean isStartedServer = false;
        GenericServer genericServer = null;
        LtsServer ltsServer = null;
        MtsServer mtsServer = null;
        ItsServer itsServer = null;
        MpsServer mpsServer = null;
        BseServer bseServer = null;
        
        LtsServerInfo ltsServerInfo = null;
        MtsServerInfo mtsServerInfo = null;
        ItsServerInfo itsServerInfo = null;
        MpsServerInfo mpsServerInfo = null;
        BseServerInfo bseServerInfo = null;
        
        int iServerType = 0;
        
        if((sServerId == null) || (sServerInfo == null)){
            throw new InvalidFormatException("sServerId or sServerInfo is null.");
        }
        
        synchronized(m_oServerInfoLock) {
            genericServer = m_hServer.get(sServerId);
            if(genericServer == null) {
                throw new InvalidFormatException("GenericServer is null.");
            }
            
            iServerType = genericServer.getServerType();
            // Read before any branch sets RUNNING; checking after the update would always give
            // false.
            if(genericServer.getServerStatus() != Const.ServerStatus.RUNNING) {
                isStartedServer = true;
            }
            if(iServerType == Const.ServerType.LTS) {
                ltsServerInfo = (LtsServerInfo)sServerInfo;
                ltsServer = (LtsServer)genericServer;
                ltsServer.setServerStatus(Const.ServerStatus.RUNNING);
                ltsServer.setStartTime(ltsServerInfo.getStartTime());
                ltsServer.setJobCount(ltsServerInfo.getJobCount());
                ltsServer.setProcessThreadCount(ltsServerInfo.getProcessThreadCount());
                ltsServer.setWorksThreadCount(ltsServerInfo.getWorksThreadCount());
                ltsServer.setOpenFileDescriptorCount(ltsServerInfo.getOpenFileDescriptorCount());
                ltsServer.setMaxMemory(ltsServerInfo.getMaxMemory());
                ltsServer.setUsedMemory(ltsServerInfo.getUsedMemory());
                ltsServer.setCpuRate(ltsServerInfo.getCpuRate());
                ltsServer.setMaxQueueSize(ltsServerInfo.getMaxQueueSize());
                ltsServer.setUsedQueueSize(ltsServerInfo.getUsedQueueSize());
            } else if(iServerType == Const.ServerType.MTS) {
                mtsServerInfo = (MtsServerInfo)sServerInfo;
                mtsServer = (MtsServer)genericServer;
                mtsServer.setServerStatus(Const.ServerStatus.RUNNING);
                mtsServer.setStartTime(mtsServerInfo.getStartTime());
                mtsServer.setJobCount(mtsServerInfo.getJobCount());
                mtsServer.setProcessThreadCount(mtsServerInfo.getProcessThreadCount());
                mtsServer.setWorksThreadCount(mtsServerInfo.getWorksThreadCount());
                mtsServer.setOpenFileDescriptorCount(mtsServerInfo.getOpenFileDescriptorCount());
                mtsServer.setMaxMemory(mtsServerInfo.getMaxMemory());
                mtsServer.setUsedMemory(mtsServerInfo.getUsedMemory());
                mtsServer.setCpuRate(mtsServerInfo.getCpuRate());
                mtsServer.setMaxQueueSize(mtsServerInfo.getMaxQueueSize());
                mtsServer.setUsedQueueSize(mtsServerInfo.getUsedQueueSize());
            } else if(iServerType == Const.ServerType.ITS) {
                itsServerInfo = (ItsServerInfo)sServerInfo;
                itsServer = (ItsServer)genericServer;
                itsServer.setServerStatus(Const.ServerStatus.RUNNING);
                itsServer.setStartTime(itsServerInfo.getStartTime());
                itsServer.setJobCount(itsServerInfo.getJobCount());
                itsServer.setProcessThreadCount(itsServerInfo.getProcessThreadCount());
                itsServer.setWorksThreadCount(itsServerInfo.getWorksThreadCount());
                itsServer.setOpenFileDescriptorCount(itsServerInfo.getOpenFileDescriptorCount());
                itsServer.setMaxMemory(itsServerInfo.getMaxMemory());
                itsServer.setUsedMemory(itsServerInfo.getUsedMemory());
                itsServer.setCpuRate(itsServerInfo.getCpuRate());
                itsServer.setMaxQueueSize(itsServerInfo.getMaxQueueSize());
                itsServer.setUsedQueueSize(itsServerInfo.getUsedQueueSize());
                itsServer.setReturnCount(itsServerInfo.getReturnCount());
                // ITS reports carry five extra counters beyond the common fields copied for every
                // type; the EM getters feed the 30EM setters.
                itsServer.setReceiveConfirm30EM(itsServerInfo.getReceiveConfirmEM());
                itsServer.setLinkTrace30EM(itsServerInfo.getLinkTraceEM());
                itsServer.setReceiveConfirmEC(itsServerInfo.getReceiveConfirmEC());
                itsServer.setLinkTraceEC(itsServerInfo.getLinkTraceEC());
            } else if(iServerType == Const.ServerType.MPS) {
                mpsServerInfo = (MpsServerInfo)sServerInfo;
                mpsServer = (MpsServer)genericServer;
                mpsServer.setServerStatus(Const.ServerStatus.RUNNING);
                mpsServer.setStartTime(mpsServerInfo.getStartTime());
                mpsServer.setJobCount(mpsServerInfo.getJobCount());
                mpsServer.setProcessThreadCount(mpsServerInfo.getProcessThreadCount());
                mpsServer.setWorksThreadCount(mpsServerInfo.getWorksThreadCount());
                mpsServer.setOpenFileDescriptorCount(mpsServerInfo.getOpenFileDescriptorCount());
                mpsServer.setMaxMemory(mpsServerInfo.getMaxMemory());
                mpsServer.setUsedMemory(mpsServerInfo.getUsedMemory());
                mpsServer.setCpuRate(mpsServerInfo.getCpuRate());
                mpsServer.setMaxQueueSize(mpsServerInfo.getMaxQueueSize());
                mpsServer.setUsedQueueSize(mpsServerInfo.getUsedQueueSize());
            } else if(iServerType == Const.ServerType.BSE) {
                bseServerInfo = (BseServerInfo) sServerInfo;
                bseServer = (BseServer) genericServer;
                bseServer.setServerStatus(Const.ServerStatus.RUNNING);
                bseServer.setStartTime(bseServerInfo.getStartTime());
                bseServer.setJobCount(bseServerInfo.getJobCount());
                bseServer.setProcessThreadCount(bseServerInfo.getProcessThreadCount());
                bseServer.setWorksThreadCount(bseServerInfo.getWorksThreadCount());
                bseServer.setOpenFileDescriptorCount(bseServerInfo.getOpenFileDescriptorCount());
                bseServer.setMaxMemory(bseServerInfo.getMaxMemory());
                bseServer.setUsedMemory(bseServerInfo.getUsedMemory());
                bseServer.setCpuRate(bseServerInfo.getCpuRate());
                bseServer.setMaxQueueSize(bseServerInfo.getMaxQueueSize());
                bseServer.setUsedQueueSize(bseServerInfo.getUsedQueueSize());
            } else {
                // Reached only when a registered server has a type outside the five handled here;
                // nothing in the entry has been changed at that point.
                throw new InvalidFormatException(iServerType + " is InvalidFormatException.");
            }
        }
        
        return isStartedServer;
    }
    
    /**
     * Unknown ids are ignored. The config is stored in memory exactly as given, without the
     * ${WU_HOME} substitution that initServerInfo and addServer apply on load, and the file is
     * written before memory is updated.
     */
    public static void setConfigOfServer(String sServerId, String sConfig) throws FileException, IOException {
        GenericServer genericServer = null;
        int iServerType = 0;
        genericServer = m_hServer.get(sServerId);
        if(genericServer == null) {
            return;
        }
        iServerType = genericServer.getServerType();
        FileUtil.writeStringToFile(getConfRoot(iServerType) + "/" + sServerId + ".conf", sConfig);
        genericServer.setConfig(sConfig);
    }
    
    public static GenericServer getInfoServer(String sServerId){
        return m_hServer.get(sServerId);
    }
    
    public static String getExecInfoOfServer(String _sServerId) {
        GenericServer genericServer = m_hServer.get(_sServerId);
        if(genericServer == null) {
            return "";
        }
        return genericServer.getExecInfo();
    }
    
    /**
     * The file holds only the server-specific part, while memory holds m_sExecInfo plus that part,
     * matching how initServerInfo loads it; getExecInfoOfServer therefore returns the combined
     * text.
     */
    public static void setExecInfoOfServer(String _sServerId, String _sExecInfo) throws FileException, IOException{
        GenericServer genericServer = m_hServer.get(_sServerId);
        if(genericServer == null) {
            return;
        }
        int iServerType = genericServer.getServerType();
        
        FileUtil.writeStringToFile(getConfRoot(iServerType) + "/" + _sServerId + ".execinfo", _sExecInfo);
        
        genericServer.setExecInfo(m_sExecInfo + _sExecInfo);
    }
    
    public static boolean hasServer(String _sServerId){
        return m_hServer.get(_sServerId) != null ? true : false;
    }
    
    /**
     * Returns false for an unknown id and for any status other than RUNNING.
     */
    public static boolean isRunningServer(String _sServerId) {
        GenericServer genericServer = null;
        try {
            synchronized(m_oServerInfoLock) {
                genericServer = m_hServer.get(_sServerId);
                if(genericServer == null) return false;
                if(genericServer.getServerStatus() == Const.ServerStatus.RUNNING) return true;
            }
        } finally {
            genericServer = null;
            _sServerId = null;
        }
        return false;
    }
    
    
    /**
     * Creates the server's .conf from the type's .defaultconf and its .execinfo from
     * default.execinfo, registers it as STOPPED, and appends its id to the type's list in
     * servers.conf. An IOException undoes the file copies and the registry entry before it is
     * rethrown.
     */
    public static void addServer(String sServerId, int iServerType) throws DuplicateKeyException, FileException, IOException {
        String sConf = null;
        String sExecInfo = null;
        String sServerTypeName = null;
        String sValue = null;
        String sNewServers = null;
        LtsServer ltsServer = null;
        MtsServer mtsServer = null;
        ItsServer itsServer = null;
        MpsServer mpsServer = null;
        BseServer bseServer = null;
        // Runs before the lock and before any file is written: an id whose .conf path
        // canonicalizes outside the type's conf directory (for example "../x") throws IOException
        // here, so nothing is created.
        checkServerFileInConfRoot(iServerType, sServerId);
        try {
            synchronized(m_oServerInfoLock) {
                // hasServer is called while the lock is held, so the duplicate check and the later
                // put cannot interleave with another addServer.
                if(hasServer(sServerId)) {
                    throw new DuplicateKeyException("duplicate server " + sServerId);
                }
                
                sServerTypeName = Const.ServerType.getServerName(iServerType);
                
                sConf = FileUtil.readFileToString(getConfRoot(iServerType) + "/" + sServerTypeName + ".defaultconf");
                FileUtil.writeStringToFile(getConfRoot(iServerType) + "/" + sServerId + ".conf", sConf);
                
                // The new server's .execinfo starts as a copy of default.execinfo, so its
                // in-memory exec info is m_sExecInfo followed by that same text.
                sExecInfo = FileUtil.readFileToString(getConfRoot(Const.ServerType.TMS) + "/default.execinfo");
                FileUtil.writeStringToFile(getConfRoot(iServerType) + "/" + sServerId + ".execinfo", sExecInfo);
                
                // The entry is built the same way initServerInfo builds one, by reading back the
                // files just written, so a freshly added server and a reloaded one hold the same
                // config and exec info.
                if(iServerType == Const.ServerType.LTS) {
                    ltsServer = new LtsServer(sServerId, Const.ServerStatus.STOPPED);
                    ltsServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.LTS) + "/" + sServerId + ".conf").replace("${WU_HOME}", getConfRoot(Const.ServerType.LTS)));
                    ltsServer.setExecInfo(m_sExecInfo + FileUtil.readFileToString(getConfRoot(Const.ServerType.LTS) + "/" + sServerId + ".execinfo"));
                    m_hServer.put(sServerId, ltsServer);
                } else if(iServerType == Const.ServerType.MTS) {
                    mtsServer = new MtsServer(sServerId, Const.ServerStatus.STOPPED);
                    mtsServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.MTS) + "/" + sServerId + ".conf").replace("${WU_HOME}", getConfRoot(Const.ServerType.MTS)));
                    mtsServer.setExecInfo(m_sExecInfo + FileUtil.readFileToString(getConfRoot(Const.ServerType.MTS) + "/" + sServerId + ".execinfo"));
                    m_hServer.put(sServerId, mtsServer);
                } else if(iServerType == Const.ServerType.ITS) {
                    itsServer = new ItsServer(sServerId, Const.ServerStatus.STOPPED);
                    itsServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.ITS) + "/" + sServerId + ".conf").replace("${WU_HOME}", getConfRoot(Const.ServerType.ITS)));
                    itsServer.setExecInfo(m_sExecInfo + FileUtil.readFileToString(getConfRoot(Const.ServerType.ITS) + "/" + sServerId + ".execinfo"));
                    m_hServer.put(sServerId, itsServer);
                } else if(iServerType == Const.ServerType.MPS) {
                    mpsServer = new MpsServer(sServerId, Const.ServerStatus.STOPPED);
                    mpsServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.MPS) + "/" + sServerId + ".conf").replace("${WU_HOME}", getConfRoot(Const.ServerType.MPS)));
                    mpsServer.setExecInfo(m_sExecInfo + FileUtil.readFileToString(getConfRoot(Const.ServerType.MPS) + "/" + sServerId + ".execinfo"));
                    m_hServer.put(sServerId, mpsServer);
                } else if (iServerType == Const.ServerType.BSE) {
                    bseServer = new BseServer(sServerId, Const.ServerStatus.STOPPED);
                    bseServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.BSE) + "/" + sServerId + ".conf").replace("${WU_HOME}", getConfRoot(Const.ServerType.BSE)));
                    bseServer.setExecInfo(m_sExecInfo + FileUtil.readFileToString(getConfRoot(Const.ServerType.BSE) + "/" + sServerId + ".execinfo"));
                    m_hServer.put(sServerId, bseServer);
                }
                
                // Extends the comma list for this type: an empty value "" becomes "s1", and a
                // value "s1" becomes "s1,s2" when adding "s2".
                sValue = Util.getValueOfName(m_sServers, sServerTypeName);
                if(sValue.equals("")) {
                    sNewServers = Util.replaceValueOfName(m_sServers, sServerTypeName, sServerId);
                } else {
                    sNewServers = Util.replaceValueOfName(m_sServers, sServerTypeName, sValue + "," + sServerId);
                }
                // servers.conf is written last, and m_sServers changes only after that write
                // succeeds, so a failure in an earlier step leaves the server list untouched.
                FileUtil.writeStringToFile(getConfRoot(Const.ServerType.TMS) + "/servers.conf", sNewServers);
                m_sServers = sNewServers;
                
            }
        } catch (DuplicateKeyException  dke) {
            throw dke;
        } catch(IOException fe) {
            File f = null;
            try {
                try {
                    f = new File(getConfRoot(iServerType) + "/" + sServerId + ".conf");
                    f.delete();
                } catch(Exception e1) {}
                try {
                    f = new File(getConfRoot(iServerType) + "/" + sServerId + ".execinfo");
                    f.delete();
                } catch(Exception e2) {}
                m_hServer.remove(sServerId);
                throw fe;
            } finally {
                f = null;
            }
        } finally {
            sConf = null;
            sExecInfo = null;
            sServerTypeName = null;
            sValue = null;
            sNewServers = null;
            ltsServer = null;
            mtsServer = null;
            itsServer = null;
            bseServer = null;
            
            sServerId = null;
        }
    }
    
    
    /**
     * An unknown id returns without any effect. Otherwise, under the lock, the id is dropped from
     * servers.conf and the in-memory list, the server's files are deleted, the registry entry is
     * removed, and any dependent services are cleared.
     */
    public static void removeServer(String _sServerId) throws FileException, IOException {
        
        GenericServer genericServer = null;
        String sServerTypeName = null;
        File f = null;
        String sValue = null;
        StringTokenizer st = null;
        String sTmp = null;
        StringBuffer sb = null;
        boolean bFirst = true;
        String sNewServers = null;
        Enumeration enu = null;
        Service service = null;
        String sServiceId = null;
        try {
            synchronized(m_oServerInfoLock) {
                genericServer = m_hServer.get(_sServerId);
                if(genericServer == null) {
                    return;
                }
                int iServerType = genericServer.getServerType();
                sServerTypeName = Const.ServerType.getServerName(iServerType);
                
                // Rebuilds the type's comma list without this id; "a,b,c" with b removed becomes
                // "a,c", and removing the only id gives "".
                sValue = Util.getValueOfName(m_sServers, sServerTypeName);
                st = new StringTokenizer(sValue, ",");
                sb = new StringBuffer();
                while(st.hasMoreTokens()) {
                    sTmp = st.nextToken();
                    if(sTmp.equals(_sServerId) == false) {
                        if(bFirst) {
                            bFirst = false;
                        } else {
                            sb.append(',');
                        }
                        sb.append(sTmp);
                    }
                }
                sNewServers = Util.modifyValueOfName(m_sServers, sServerTypeName, sb.toString());
                // If this write throws, nothing else has been changed yet: m_sServers, the files
                // and the registry still describe the server.
                FileUtil.writeStringToFile(getConfRoot(Const.ServerType.TMS) + "/servers.conf", sNewServers);
                m_sServers = sNewServers;
                // The return value of delete is ignored, so a missing .conf or .execinfo file does
                // not stop the removal; the .template file is optional.
                f = new File(getConfRoot(iServerType) + "/" + _sServerId + ".conf");
                f.delete();
                f = new File(getConfRoot(iServerType) + "/" + _sServerId + ".execinfo");
                f.delete();
                try {
                    f = new File(getConfRoot(iServerType) + "/" + _sServerId + ".template");
                    f.delete();
                } catch(Exception e) {}
                
                
                m_hServer.remove(_sServerId);
                
                // Removing an LTS clears every service through ServiceManager, removing an MTS
                // clears only that server's services, and the other types leave services alone.
                if(iServerType == Const.ServerType.LTS) {
                    ServiceManager.removeAllService();
                } else if(iServerType == Const.ServerType.MTS) {
                    ServiceManager.removeAllServiceOfServer(_sServerId);
                }
            }
        } catch(IOException fe) {
            throw fe;
        } finally {
            genericServer = null;
            sServerTypeName = null;
            f = null;
            sValue = null;
            st = null;
            sTmp = null;
            sb = null;
            sNewServers = null;
            enu = null;
            service = null;
            sServiceId = null;
            
            _sServerId = null;
        }
    }
    
    /**
     * Unknown ids and unmatched types return false without contacting a watchdog. Otherwise this
     * returns the result of executeProcess, with XMS filled from the server config.
     */
    public static boolean startServer(String sServerId) throws InsufficientInfoException, FileException, IOException {
        int iServerType = 0;
        String sServerMainClass = null;
        
        iServerType = getServerType( sServerId );
        
        if (iServerType == Const.ServerType.LTS) {
            sServerMainClass = LTS_START_CLASS;
        } else if (iServerType == Const.ServerType.MTS) {
            sServerMainClass = MTS_START_CLASS;
        } else if (iServerType == Const.ServerType.ITS) {
            sServerMainClass = ITS_START_CLASS;
        } else if (iServerType == Const.ServerType.MPS) {
            sServerMainClass = MPS_START_CLASS;
        } else if(iServerType == Const.ServerType.BSE) {
            sServerMainClass = BSE_START_CLASS;
        } else {
            return false;
        }
        logger.info("[startServer] "+sServerId+" -> "+iServerType);
        
        // The process name id_start, with its stop counterpart id_stop, lets the watchdog tell the
        // two scripts apart.
        return executeProcess(sServerId, sServerId + "_start", sServerMainClass, true);
    }
    
    /**
     * Same lookup as startServer but with the stop classes; XMS is sent empty because the stop
     * process is launched with bUseXms false.
     */
    public static boolean stopServer(String sServerId) throws InsufficientInfoException, FileException, IOException  {
        int iServerType = 0;
        String sServerMainClass = null;
        
        iServerType = getServerType( sServerId );
        
        if (iServerType == Const.ServerType.LTS) {
            sServerMainClass = LTS_STOP_CLASS;
        } else if (iServerType == Const.ServerType.MTS) {
            sServerMainClass = MTS_STOP_CLASS;
        } else if (iServerType == Const.ServerType.ITS) {
            sServerMainClass = ITS_STOP_CLASS;
        } else if (iServerType == Const.ServerType.MPS) {
            sServerMainClass = MPS_STOP_CLASS;
        } else if(iServerType == Const.ServerType.BSE) {
            sServerMainClass = BSE_STOP_CLASS;
        } else {
            return false;
        }
        logger.info("[stopServer] "+sServerId+" -> "+iServerType);
        
        return executeProcess(sServerId, sServerId + "_stop", sServerMainClass, false);
    }
    
    /**
     * Collects the server's launch settings into properties under the lock and rejects missing
     * required values with InsufficientInfoException. It then fills a script template with those
     * properties and asks the server's watchdog to run it as sProcessName; the watchdog's result
     * is returned.
     */
    private static boolean executeProcess(String sServerId , String sProcessName, String sMainClass , boolean bUseXms
            ) throws InsufficientInfoException, FileException, IOException {
        GenericServer genericServer = null;
        Properties p = null;
        String sTmp  = null;
        WdConnector wc = null;
        String sWatchdogIp    = null;
        int    iWatchdogPort  = 0;
        boolean resultProcess = false;
        
        // Only the settings are read under the lock; the network call to the watchdog happens
        // after the lock is released, so a slow watchdog does not block status updates.
        synchronized(m_oServerInfoLock) {
            genericServer = m_hServer.get(sServerId);
            if(genericServer == null) {
                throw new InsufficientInfoException("unknown server " + sServerId);
            }
            
            
            p = new Properties();
            
            sWatchdogIp = genericServer.getWatchdogIp();
            if((sWatchdogIp == null) || sWatchdogIp.equals("")) {
                throw new InsufficientInfoException("WATCHDOG_IP not specified");
            }
            
            // Any exception from getWatchdogPort, for example from an unparsable value, is
            // reported as InsufficientInfoException instead.
            try {
                iWatchdogPort = genericServer.getWatchdogPort();
            } catch(Exception e) {
                throw new InsufficientInfoException("WATCHDOG_PORT is invalid");
            }
            // JVM
            sTmp = genericServer.getJvm();
            // An empty JVM setting falls back to the JAVA environment variable of this process.
            if((sTmp == null) || sTmp.equals("")) {
                p.setProperty("JVM", System.getenv("JAVA"));
            } else {
                p.setProperty("JVM", sTmp);
            }
            
            // XMX
            sTmp = genericServer.getXmx();
            if((sTmp == null) || sTmp.equals("")) {
                throw new InsufficientInfoException("XMX not specified");
            }
            p.setProperty("XMX", sTmp);
            
            // XMS
            if(bUseXms) {
                sTmp = genericServer.getXms();
                p.setProperty("XMS", sTmp);
            } else {
                p.setProperty("XMS", "");
            }
            
            sTmp = genericServer.getServerRoot();
            if((sTmp == null) || sTmp.equals("")) {
                throw new InsufficientInfoException("server.root not specified");
            }
            p.setProperty("SERVER_ROOT", sTmp);
            
            sTmp = genericServer.getTmsIp();
            if((sTmp == null) || sTmp.equals("")) {
                throw new InsufficientInfoException("TMS_IP not specified");
            }
            p.setProperty("TMS_IP", sTmp);
            // TMS_PORT comes from Config.getPort, not from the server config. In dual mode
            // TMS_PORT2 repeats the same port, with only the IP differing.
            p.setProperty("TMS_PORT", String.valueOf(Config.getPort()));
            
            if(Config.getTmsDual().equals("on") == true) {
                sTmp = genericServer.getTmsIp2();
                if((sTmp == null) || sTmp.equals("")) {
                    throw new InsufficientInfoException("TMS_IP2 not specified");
                }
                p.setProperty("TMS_IP2", sTmp);
                p.setProperty("TMS_PORT2", String.valueOf(Config.getPort()));
            }
            
            p.setProperty("MAIN_CLASS", sMainClass);
            // Takes the first three characters of the id in lower case, so "LTS01" gives "lts"; an
            // id shorter than three characters makes substring throw
            // StringIndexOutOfBoundsException.
            p.setProperty("SERVER_NAME", sServerId.substring(0, 3).toLowerCase() );
            p.setProperty("SERVER_ID", sServerId );
        }
        // The connection is created before the template is read because the fallback branch asks
        // the watchdog for its OS.
        wc = new WdConnector(sWatchdogIp, iWatchdogPort);
        logger.info("Script created.");
        try {
            try {
                // server-specific template first, otherwise the default template for the watchdog's OS
                sTmp = Util.getCombinedString(FileUtil.readFileToString(getConfRoot(genericServer.getServerType()) + "/" + genericServer.getServerId() + ".template"), p);
            }catch(FileNotFoundException  fe) {
                // Only FileNotFoundException selects the default template; any other read error
                // propagates. The OS string "win" picks win.template, and every other value picks
                // unix.template.
                if(wc.getWdOs().equals("win") == true ) {
                    sTmp = Util.getCombinedString(FileUtil.readFileToString(getConfRoot(Const.ServerType.TMS) + "/win.template"), p);
                }else {
                    sTmp = Util.getCombinedString(FileUtil.readFileToString(getConfRoot(Const.ServerType.TMS) + "/unix.template"), p);
                }
            }

            resultProcess =  wc.execute(sProcessName, sTmp);
        } finally {
            // Closed in finally, so the connection is released even when reading the template or
            // executing the script throws.
            wc.close();
        }
        return resultProcess;
    }
    
    
    /**
     * Replaces m_hServer with a new table and loads each type's ids in a fixed order (LTS, MTS,
     * ITS, MPS, BSE). A missing or unreadable .conf or .execinfo aborts with the exception and
     * leaves the table partly filled.
     */
    private static void initServerInfo() throws FileException, IOException {
        Properties pServers = null;
        StringTokenizer st = null;
        String sServerId = null;
        LtsServer ltsServer = null;
        MtsServer mtsServer = null;
        ItsServer itsServer = null;
        MpsServer mpsServer = null;
        BseServer bseServer = null;
        
        try {
            pServers = Util.stringToProperties(m_sServers);
            m_hServer = new Hashtable<String, GenericServer>();
            
            // lts
            st = new StringTokenizer(pServers.getProperty(Const.ServerType.getServerName(Const.ServerType.LTS), ""), ",");
            while(st.hasMoreTokens()) {
                // Tokens are trimmed, so "L1, L2" yields ids "L1" and "L2". An id listed twice,
                // even under two types, keeps only the entry loaded last.
                sServerId = st.nextToken().trim();
                ltsServer = new LtsServer(sServerId, Const.ServerStatus.STOPPED);
                // The literal text ${WU_HOME} is replaced by the type's conf directory.
                ltsServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.LTS) + "/" + sServerId + ".conf").replace("${WU_HOME}", getConfRoot(Const.ServerType.LTS)));
                ltsServer.setExecInfo(m_sExecInfo + FileUtil.readFileToString(getConfRoot(Const.ServerType.LTS) + "/" + sServerId + ".execinfo"));
                m_hServer.put(sServerId, ltsServer);
            }
            
            // mts
            st = new StringTokenizer(pServers.getProperty(Const.ServerType.getServerName(Const.ServerType.MTS), ""), ",");
            while(st.hasMoreTokens()) {
                sServerId = st.nextToken().trim();
                mtsServer = new MtsServer(sServerId, Const.ServerStatus.STOPPED);
                mtsServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.MTS) + "/" + sServerId + ".conf").replace("${WU_HOME}", getConfRoot(Const.ServerType.MTS)));
                mtsServer.setExecInfo(m_sExecInfo + FileUtil.readFileToString(getConfRoot(Const.ServerType.MTS) + "/" + sServerId + ".execinfo"));
                m_hServer.put(sServerId, mtsServer);
            }
            
            // its
            st = new StringTokenizer(pServers.getProperty(Const.ServerType.getServerName(Const.ServerType.ITS), ""), ",");
            while(st.hasMoreTokens()) {
                sServerId = st.nextToken().trim();
                itsServer = new ItsServer(sServerId, Const.ServerStatus.STOPPED);
                itsServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.ITS) + "/" + sServerId + ".conf").replace("${WU_HOME}", getConfRoot(Const.ServerType.ITS)));
                itsServer.setExecInfo(m_sExecInfo +FileUtil.readFileToString(getConfRoot(Const.ServerType.ITS) + "/" + sServerId + ".execinfo"));
                m_hServer.put(sServerId, itsServer);
            }
            
            // mps
            st = new StringTokenizer(pServers.getProperty(Const.ServerType.getServerName(Const.ServerType.MPS), ""), ",");
            while(st.hasMoreTokens()) {
                sServerId = st.nextToken().trim();
                mpsServer = new MpsServer(sServerId, Const.ServerStatus.STOPPED);
                mpsServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.MPS) + "/" + sServerId + ".conf" ).replace("${WU_HOME}", getConfRoot(Const.ServerType.MPS)));
                mpsServer.setExecInfo(m_sExecInfo + FileUtil.readFileToString(getConfRoot(Const.ServerType.MPS) +"/" + sServerId + ".execinfo"));
                m_hServer.put(sServerId, mpsServer);
            }
            
            // bse
            st = new StringTokenizer(pServers.getProperty(Const.ServerType.getServerName(Const.ServerType.BSE), ""), ",");
            while(st.hasMoreTokens()) {
                sServerId = st.nextToken().trim();
                bseServer = new BseServer(sServerId, Const.ServerStatus.STOPPED);
                bseServer.setConfig(FileUtil.readFileToString(getConfRoot(Const.ServerType.BSE) + "/" + sServerId + ".conf" ).replace("${WU_HOME}", getConfRoot(Const.ServerType.BSE)));
                bseServer.setExecInfo(m_sExecInfo +FileUtil.readFileToString(getConfRoot(Const.ServerType.BSE) + "/" + sServerId + ".execinfo"));
                m_hServer.put(sServerId, bseServer);
            }
        } finally {
            pServers = null;
            st = null;
            sServerId = null;
            ltsServer = null;
            mtsServer = null;
            itsServer = null;
            bseServer = null;
        }
    }
    
    /**
     * Canonicalizes the type directory and the id's .conf path and throws IOException unless the
     * file lies beneath that directory. An unknown type (null root) skips the check entirely.
     */
    private static void checkServerFileInConfRoot(int iServerType, String sServerId) throws IOException {
        String sRoot = getConfRoot(iServerType);
        if(sRoot == null) {
            return;
        }
        File base = new File(sRoot).getCanonicalFile();
        File target = new File(base, sServerId + ".conf").getCanonicalFile();
        // Appending the separator keeps a sibling such as "/conf/ltsx" from passing as inside
        // "/conf/lts", and it rejects an id that resolves to the directory itself.
        if(!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("invalid server id " + sServerId);
        }
    }
    
    /**
     * Maps each server type to its subdirectory under m_sConfRoot (for example, LTS gives
     * "<root>/conf/lts") and returns null for any other value; checkServerFileInConfRoot checks
     * for that null, while string concatenation elsewhere would embed "null" in the path.
     */
    private static String getConfRoot(int iServerType) {
        if(iServerType == Const.ServerType.TMS) {
            return m_sConfRoot + "/tms";
        } else if(iServerType == Const.ServerType.LTS) {
            return m_sConfRoot + "/lts";
        } else if(iServerType == Const.ServerType.MTS) {
            return m_sConfRoot + "/mts";
        } else if(iServerType == Const.ServerType.ITS) {
            return m_sConfRoot + "/its";
        } else if(iServerType == Const.ServerType.MPS) {
            return m_sConfRoot + "/mps";
        } else if(iServerType == Const.ServerType.BSE) {
            return m_sConfRoot + "/bse";
        }
        return null;
    }
}
