/*
 * Holds a success flag and message for a one-line reply: the constructor logs the message and
 * turns tab, pipe, equals, CR and LF into spaces, toString adds "+OK " or "-ERR ", and getInstance
 * parses that form back.
 */
package com.ralbefen.sw.tms.tm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmAck {
	private static final Logger logger = LoggerFactory.getLogger(TmAck.class);
	
	private boolean m_bSuccess;
	private String m_sMsg;
	
	public TmAck( boolean bSuccess,String sMsg ) {
		m_bSuccess	= bSuccess;
		if ( sMsg == null ) m_sMsg	= "";
		else {
			logger.info( sMsg );
			m_sMsg	= sMsg.replace( '\t',' ' ).replace( '|',' ' ).replace( '=',' ' ).replace( '\r',' ' ).replace( '\n',' ' );
		}
		
	}
	
	public boolean isSuccess() {
		return m_bSuccess;
	}
	
	public String getMessage() {
		return m_sMsg;
	}
	
	public String toString() {
		if ( m_bSuccess ) return "+OK "+getMessage();
		else return "-ERR "+getMessage();
	}
	
	/**
	 * Any line not starting with '+' counts as failure; offsets 4 and 5 skip "+OK " and "-ERR ",
	 * so "-ERR busy" gives failure "busy".
	 */
	public static TmAck getInstance( String sMsg ) {
		if ( sMsg.charAt( 0 ) == '+' ) {
			if ( sMsg.length() <= 4 ) return new TmAck( true,"" );
			else return new TmAck( true,sMsg.substring( 4 ) );
		} else {
			if ( sMsg.length() <= 5 ) return new TmAck( false,"" );
			else return new TmAck( false,sMsg.substring( 5 ) );
		}
	}
}
