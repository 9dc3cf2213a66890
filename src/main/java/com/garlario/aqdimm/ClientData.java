/*
 * Holds one client's login, power and network settings as a serializable value object, with public
 * constants supplying the default value of each field; the instance fields start from those
 * defaults before the constructor overwrites them.
 */
package com.garlario.aqdimm;

import java.io.Serializable;

public class ClientData implements Serializable {
	/**
	 * A fixed version ID keeps serialized copies readable as long as this value is unchanged.
	 */
	public static final long serialVersionUID = 8860873472668318699L;
	public static final String USERHINTSTRING = "AqDim";
	public static final String PASSWORDHINTSTRING = "12345678";
	public static final String NEWPASSWORDHINTSTRING = null;
	public static final String CHECKNEWPASSWORDHINTSTRING = null;
	public static final String IPHINTSTRING = "192.168.11.254";
	public static final int PORT = 14528;
	public static final boolean POWERONHINTBOOLEAN = true;
	public String user = USERHINTSTRING;
	public String password = PASSWORDHINTSTRING;
	public String newPassword = NEWPASSWORDHINTSTRING;
	public String checknewPassword = CHECKNEWPASSWORDHINTSTRING;
	/**
	 * The constructor does not set this field, so every instance keeps PASSWORDHINTSTRING here.
	 */
	public String lastPassword = PASSWORDHINTSTRING;
	public boolean powerOn = POWERONHINTBOOLEAN;
	public String ip = IPHINTSTRING;
	public int port = PORT;
	
	public ClientData(String user, String password, String newPassword, String checknewPassword, boolean powerOn, String ip, int port) {
		this.user = user;
		this.password = password;
		this.newPassword = newPassword;
		this.checknewPassword = checknewPassword;
		this.powerOn = powerOn;
		this.ip = ip;
		this.port = port;
	}
}
