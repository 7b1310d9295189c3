package com.symbol.mxmf.csp.cspmgr;

/**
 * Holder for CSP setting values
 */

public class CspSettings
{
    /**
     * Every value is stored exactly as given, null included, with no validation.
     */
    private String   characteristic  ;
    private String   packageName  ;
    public String getCharacteristic() {
		return characteristic;
	}
	public void setCharacteristic(String characteristic) {
		this.characteristic = characteristic;
	}
	public String getPackageName() {
		return packageName;
	}
	public String getClassName() {
		return className;
	}
	public String getDsdFile() {
		return dsdFile;
	}
	public String getEncryptedParm() {
		return encryptedParm;
	}
	private String   className  ;
    /**
     * priorityOrder, dsdPath, versionName and type have setters but no getters in this class, so
     * they cannot be read back through it.
     */
    private String   priorityOrder ;
    private String   dsdFile;
    private String   dsdPath;
    private String   versionName;
    private String   type;
    private String   encryptedParm;


    public void setPackageName(String packageName) {
        this.packageName = packageName;
        
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setPriorityOrder(String priorityOrder) {
        this.priorityOrder = priorityOrder;
    }

    public void setDsdFile(String dsdFile) {
        this.dsdFile = dsdFile;
    }

    public void setDsdPath(String dsdPath) {
        this.dsdPath = dsdPath;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEncryptedParm(String encryptedParm) {
        this.encryptedParm = encryptedParm;
    }
}
