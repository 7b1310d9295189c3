package com.symbol.mxmf.csp.cspmgr;

/**
 * Holder for CSP setting values
 */

public class CspSettings
{
    /**
     * Every value is stored exactly as given, null included, with no validation. The port stays
     * text and is never parsed or range-checked here.
     */
    private String   host  ;
    private String   port  ;
    public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getPort() {
		return port;
	}
	public String getUser() {
		return user;
	}
	public String getSerial() {
		return serial;
	}
	public String getStatus() {
		return status;
	}
	private String   user  ;
    /**
     * token, model, firmware and mode have setters but no getters in this class, so they cannot be
     * read back through it.
     */
    private String   token ;
    private String   serial;
    private String   model;
    private String   firmware;
    private String   mode;
    private String   status;


    public void setPort(String port) {
        this.port = port;
        
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
