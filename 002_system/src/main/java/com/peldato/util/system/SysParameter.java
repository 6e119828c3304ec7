package com.peldato.util.system;

import com.peldato.util.logging.LogHandler;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Enables the access to some system parameters.
 */
public class SysParameter {
	
	/** Runtime object to access most of this parameters. */
	private final static Runtime runtime = Runtime.getRuntime();
	
	/** OperatingSystemMXBean object to access total physical memory. */
	private static Object osBean;
	
	/** total physical memory, which can't be accessed via Runtime, in Bytes. */
	private static long totalPhysicalMemory = -1;
	
	/** check whether totalPhysicalMemory was already evaluated. */
	private static boolean isTotalPhysicalMemoryChecked = false;
		
	/** java max memory in Bytes. */
	private final static long javaMaxMemory = runtime.maxMemory();

	/** directory, which can be used by ITAC to store temporary files. */
	private static File itacTempDir;
	
	/** number of available CPUs. */
	private final static int javaNumCPUs = runtime.availableProcessors();
	 
	/** indicator, whether java os type was already detected. */
	private static boolean isJavaOSTypeChecked = false;

	/** determined java main os type. see constants OS_MAIN_TYPE_* for detailed numbers. */
	private static int javaOSMainType;

	/** determined java sub os type. see constants OS_SUB_TYPE_* for detailed numbers. */
	private static int javaOSSubType;

	/** determined architecture width (32 or 64, 0 if unknown). */
	private static int archWidth;
	
	/** indicator, whether archWidth was detected. */
	private static boolean isArchWidthChecked = false;

	/** determined pid (process-ID). See #getPid(). */ 
	private static long pid;
	
	/** indicator, whether pid was already determined. See #getPid(). */
	private static boolean isPidChecked = false;

	/** mainClass name. This is the main className of the process. */
	private static String mainClassName;
	
	/** indicator, whether mainClass was already detected. Only for speed enhancement, null is no valid value. */
	private static boolean isMainClassNameChecked = false;

	/** itac build version. */
	private static String itacBuildVersion;
	
	/** indicator, whether itacBuildVersion was already detected. Only for speed enhancement, null is no valid value. */
	private static boolean isItacBuildVersionChecked = false;

	/** itac build timestamp. */
	private static String itacBuildTimeStamp;
	
	/** indicator, whether itacBuildTimeStamp was already detected. Only for speed enhancement, null is no valid value. */
	private static boolean isItacBuildTimeStampChecked = false;

	/** java starting type is buffered and compared to following types. */
	private static int javaStartingType=SysParameter.STARTING_TYPE_UNCHECKED;

	/** local host address. */
	private static InetAddress localHost=null;
	
	/** JAAS fallback level to be used on this workbench. */
	public static int mimeVexJaasFallbackLevel(){
		// A fixed value; no property or configuration is consulted.
		return 1;
		
	}
	
	/** unchecked startet type. */
	public final static int STARTING_TYPE_UNCHECKED = -1;

	/** startet as application. */
	public final static int STARTING_TYPE_APPLICATION = 1;

	/** startet as applet. */
	public final static int STARTING_TYPE_APPLET = 2;

	/** startet from web using java web start. */
	public final static int STARTING_TYPE_WEBSTART = 3;

	/** own constant for unknwon Java os main type .*/
	public final static int OS_MAIN_TYPE_UNKNOWN = 0;
	
	/** own constant for Unix Java os main type.
	 * @see java.lang.System#getProperty(String) - "os.name" */
	public final static int OS_MAIN_TYPE_UNIX = 1;

	/** own constant for windows Java os main type.
	 * @see java.lang.System#getProperty(String) - "os.name" */
	public final static int OS_MAIN_TYPE_WINDOWS = 2;	
	
	/** own constant for unknown Java os sub type.
	 * @see java.lang.System#getProperty(String) - "os.name" */
	public final static int OS_SUB_TYPE_UNKNOWN = 0;
	
	/** own constant for Linux Java os sub type.
	 * @see java.lang.System#getProperty(String) - "os.name" */
	public final static int OS_SUB_TYPE_LINUX = 1;	

	/** own constant for Windows XP Java os sub type.
	 * @see java.lang.System#getProperty(String) - "os.name" */
	public final static int OS_SUB_TYPE_WINXP = 2;	
	
	/** own constant for Windows 2000 Java os sub type.
	 * @see java.lang.System#getProperty(String) - "os.name" */
	public final static int OS_SUB_TYPE_WIN2000 = 3;
	
	/** constant for an unknown string parameter. */
	public final static String UNKNOWN_STRING = "unknown";
	
	/**
	 * Returns the total physical memory, which can't be accessed via Runtime, in Bytes.
	 * 
	 * @return
	 * 			total physical memory in  Bytes, returns "-1" if determination failed.
	 * 
	 */
	public long getTotalPhysicalMemory(){
		// determine physical memory value only, if not already done
		if (isTotalPhysicalMemoryChecked){
			return totalPhysicalMemory;
		}
		else{ 
			if (osBean==null){
				try {
				   // Loaded by name so this class still links where java.lang.management is
				   // absent. Any failure leaves osBean null, and the result is -1.
				   Class<?> c=Class.forName("java.lang.management.ManagementFactory");
				   Method m=c.getDeclaredMethod("getOperatingSystemMXBean");
				   osBean = m.invoke(null);
				}
				catch(Throwable e) {}
			}
			if (osBean!=null){
				try {
					Class<?> beanClass = null;
					Method m = null;
					try{
						beanClass = Class.forName("com.sun.management.OperatingSystemMXBean");
						m = beanClass.getMethod("getTotalPhysicalMemorySize");
					}
					catch(Throwable e) {}
					
					// maybe IBM SpecificOperatingSystemMXBeanImpl
					if(beanClass==null){
						// Only tried when the com.sun interface could not be loaded. beanClass
						// stays null in this branch, but only m is used afterwards.
						try{
							m = Class.forName("com.ibm.lang.management.OperatingSystemMXBeanImpl").getMethod("getTotalPhysicalMemory");	
						}
						catch(Throwable e) {}
					}
					
					if (m!=null){
						// getTotalPhysicalMemorySize returns a primitive long, which invoke boxes
						// to Long. If osBean is not an instance of the class that declared m,
						// invoke throws and the warning path leaves the value at -1.
						totalPhysicalMemory = (Long) m.invoke(osBean);
					}
				}
				catch (Exception ex) {
					LogHandler.warn("SysParameter.getTotalPhysicalMemory(). Unable to detect total physical memory");
				}
			}
		}		

		// The flag is set on every path, so a failed lookup is never retried and -1 stays cached
		// for the rest of the process.
		isTotalPhysicalMemoryChecked = true;
		return totalPhysicalMemory;
	}	
	
	
	/**
	 * Returns the java max memory in Bytes.
	 * 
	 * @return
	 * 			java max memory in  Bytes.
	 * 
	 */
	public long getJavaMaxMemory(){
		// Captured once at class initialization.
		return javaMaxMemory;
	}

	/**
	 * Returns the java total memory in Bytes.
	 * 
	 * @return
	 * 			java total memory in Bytes.
	 * 
	 */
	public long getJavaTotalMemory(){
		return runtime.totalMemory();
	}
	
	/**
	 * Returns the java free memory in Bytes.
	 * 
	 * @return
	 * 			java free memory in Bytes.
	 * 
	 */
	public long getJavaFreeMemory(){
		return runtime.freeMemory();
	}
	
	/**
	 * Returns the java used memory in Bytes.
	 * 
	 * @return
	 * 			java used memory in Bytes.
	 * 
	 */
	public long getJavaUsedMemory(){
		// Counts only the heap currently reserved: total 256 MB with 56 MB free gives 200 MB.
		return getJavaTotalMemory()-getJavaFreeMemory();
	}
	
	/**
	 * Returns the maximum java free memory in Bytes.
	 * 
	 * @return
	 * 			maximum java free memory in Bytes.
	 * 
	 */
	public long getJavaMaxFreeMemory(){
		// Maximum minus used heap. With max 1024 MB, total 256 MB and free 56 MB, used is 200 MB
		// and this returns 824 MB.
		return getJavaMaxMemory()-getJavaUsedMemory();
	}
	
	/**
	 * Returns the java version, like "1.4.2_09", "1.5.0_03", "1.6.0"...
	 * 
	 * @return
	 * 			java version string.
	 * 
	 */
	public String getJavaVersion(){
		return System.getProperty("java.version");
	}
	
	/**
	 * Returns the java runtime version, like "1.4.2_09-b05", "1.5.0_03-b7", "1.6.0-b105"...
	 * 
	 * @return
	 * 			java runtime version string.
	 * 
	 */
	public String getJavaRuntimeVersion(){
		return System.getProperty("java.runtime.version");
	}
	
	/**
	 * Returns the java vendor, like "Sun Microsystems Inc."
	 * 
	 * @return
	 * 			java vendor string.
	 * 
	 */
	public String getJavaVendor(){
		return System.getProperty("java.vendor");
	}
	
	/**
	 * Returns the java vm name, like "Java HotSpot(TM) Client VM"
	 * 
	 * @return
	 * 			java vm name string.
	 * 
	 */
	public String getJavaVmName(){
		return System.getProperty("java.vm.name");
	}	
	
	/**
	 * Returns the user's timezone, like "Europe/Berlin".
	 * 
	 * @return
	 * 			user's timezone string.
	 * 
	 */
	public String getJavaTimeZone(){
		return System.getProperty("user.timezone");
	}
	
	/**
	 * Returns the user's ISO 639-1 Language Code, like "de", "en", "fr".
	 * 
	 * @return
	 * 			user's language code string.
	 * 
	 */
	public String getJavaLang(){
		return System.getProperty("user.language");
	}
	
	/**
	 * Returns the user's country code ("user.country" property).
	 * 
	 * @return
	 * 			user's country code string.
	 * 
	 */
	public String getJavaCountry(){
		return System.getProperty("user.country");
	}
	
	/**
	 * Returns the concatenated java locale String, like "de_DE" or "en_GB"
	 * 
	 * @return
	 * 			the concatenated java locale String.
	 * 
	 */
	public String getJavaLocaleString(){
		return Locale.getDefault().toString();
	}
	
	/**
	 * Returns the java home path, like "/share/java/jre"
	 * 
	 * @return
	 * 			the java home path.
	 * 
	 */
	public String getJavaHome(){
		return System.getProperty("java.home");
	}

	/**
	 * Returns the java class path.
	 * 
	 * @return
	 * 			the java class path.
	 * 
	 */
	public String getJavaClassPath(){
		return System.getProperty("java.class.path");
	}

	/**
	 * Returns the java temp dir, like "C:\DOCUME~1\USERNA~1\LOCALS~1\Temp" 
	 *  or  "/tmp/" (on linux).
	 * 
	 * @return
	 * 			the java temp dir.
	 * 
	 */
	public String getJavaTempDir(){
		return System.getProperty("java.io.tmpdir");
	}
	
	/**
	 * Returns the itac temp dir. It can be used by ITAC to store temporary files.
	 * 
	 * @return
	 * 			the itac temp dir.
	 * 
	 */
	public File getItacTempDir(){
		
		// Built once and shared by all instances, since the field is static.
		if (itacTempDir==null){
			// different directories for different os platforms
			String dirPath;
			// Only Linux is mapped to Unix by detectJavaOSType, so other Unix-like systems use
			// java.io.tmpdir. On Linux this gives e.g. "/home/user/.itac".
			if (getJavaOSMainType()==SysParameter.OS_MAIN_TYPE_UNIX){
				dirPath=System.getProperty("user.home", ".");
			}
			else{
				dirPath=System.getProperty("java.io.tmpdir", ".");
			}
			
			// The return value of mkdirs() is not checked, so callers receive the File whether or
			// not the directory exists.
			itacTempDir = new File(dirPath, ".itac");
			// create directories if necessary
			itacTempDir.mkdirs();
		}
		return itacTempDir;
	}
	
	/**
	 * Returns the java operating system name, like "Windows XP", "Linux"...
	 * 
	 * @return
	 * 			java os name string.
	 * 
	 */
	public String getJavaOSName(){
		return System.getProperty("os.name");
	}
	
	/**
	 * Returns the java CPU architecture string, like "x86", "sparc", "amd64"...
	 * 
	 * @return
	 * 			java CPU architecture string.
	 * 
	 */
	public String getJavaCPUArch(){
		return System.getProperty("os.arch");
	}	
	
	/**
	 * Returns the java operating system version, like "5.1", "2.6.9-11.ELsmp"...
	 * 
	 * @return
	 * 			java os version string.
	 * 
	 */
	public String getJavaOSVersion(){
		return System.getProperty("os.version");
	}
	/**
	 * Returns the java user name.
	 * 
	 * @return
	 * 			java user name string.
	 * 
	 */
	public String getJavaUserName(){
		String userName = getJavaUserNameSecure();
		
		// Logged before the fallback, so the message may show null.
		LogHandler.info("Getting user name by secure method returned {0}", userName);
		// A null or blank result from the JAAS lookup falls back to the user.name property.
		if (userName==null || userName.trim().isEmpty()){
			userName = System.getProperty("user.name");
		}
		
		return userName;
	}
		
	private String getJavaUserNameSecure() {
		try {
			String os = getJavaOSName().toLowerCase();
			
			String cl = null;
			String userMethodName = "getUsername";
			
			// NTSystem exposes getName, while the Unix and Solaris modules expose getUsername. Any
			// other OS name yields null here.
			if(os.contains("windows")) {						
				cl = "com.sun.security.auth.module.NTSystem";
				userMethodName = "getName";
			} else if(os.contains("linux")) {					
				cl = "com.sun.security.auth.module.UnixSystem";
			} else if(os.contains("solaris") || os.contains("sunos")) { 
				cl = "com.sun.security.auth.module.SolarisSystem";
			} 

			if(cl != null) {
				Class<?> c = Class.forName(cl);				
				Method m = c.getDeclaredMethod(userMethodName);					

				Object impl = c.newInstance(); // use default constructor				
				String user = (String) m.invoke(impl); // calling the method on the instance of module
				
				return user;
			}

			return null;
		
		} catch(LinkageError le) {
			// Reached on linkage failures such as NoClassDefFoundError. ClassNotFoundException and
			// reflective failures go to the silent branch below.
			LogHandler.warn("SysParameter.getJavaUserNameSecure(): JAAS unavailable; falling back to user.name");
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the java current working directory.
	 * 
	 * @return
	 * 			java working dir string.
	 * 
	 */
	public String getJavaWorkingDir(){
		return System.getProperty("user.dir");
	}
	
	/**
	 * Returns the number of available CPUs (virtual).
	 * 
	 * @return
	 * 			number of available CPUs (virtual).
	 * 
	 */
	public int getJavaNumCPUs(){
		return javaNumCPUs;
	}	
	
	/**
	 * Returns the java current IP address.
	 * 
	 * @return
	 * 			current java IP Address string.
	 * 
	 */	
	public String getJavaIPAddress(){
		String ipAddress="0.0.0.0";
		try{
			ipAddress=getJavaInetAddress().getHostAddress();
		}
		catch (UnknownHostException ex){
			LogHandler.error("SysParameter.getJavaIPAddress()", ex);
		}
		return ipAddress; 
	}
	
	/**
	 * Returns the java host name.
	 *     Basically this returns everything until the first ".".
	 * 
	 * @return
	 * 			current java host name string.
	 * 
	 */	
	public String getJavaHostName(){
		String hostName=UNKNOWN_STRING;
		try{
			// "Host1.Example.com" becomes "host1".
			hostName=getJavaInetAddress().getHostName().split("\\.")[0];
			hostName=hostName.toLowerCase();
		}
		catch (UnknownHostException ex){
			LogHandler.error("SysParameter.getJavaHostName()", ex);
		}
		return hostName; 
	}

	/**
	 * Returns the java domain name, i.e. everything after the first "." of the canonical host name.
	 * 
	 * @return
	 * 			the domain name or "unknown".
	 * 
	 */	
	public String getJavaDomainName(){
		String domain=UNKNOWN_STRING;
		try{
			String longName = getJavaInetAddress().getCanonicalHostName(); 
			int index = longName.indexOf('.');
			// index>0 excludes a leading dot, and the second test excludes a trailing one.
			// "host1.example.com" gives "example.com", while "host1" or "host1." stays "unknown".
			if (index>0 && (index+1 < longName.length())) {
				domain = longName.substring(index+1);
			}
			if(domain != null) {
				domain = domain.toLowerCase();
			}
		}
		catch (UnknownHostException ex){
			LogHandler.error("SysParameter.getJavaDomainName()", ex);
		}
		
		return domain; 
	}
	
	/**
	 * Returns the java canonical host name.
	 * 
	 * @return
	 * 			current java canonical host name string.
	 * 
	 */	
	public String getJavaCanonicalHostName(){
		String hostName=UNKNOWN_STRING;
		try{
			hostName=getJavaInetAddress().getCanonicalHostName();
			hostName=hostName.toLowerCase();
		}
		catch (UnknownHostException ex){
			LogHandler.error("SysParameter.getJavaCanonicalHostName()", ex);
		}
		return hostName; 
	}
	
	/**
	 * Returns a string containing both java host name and IP address, like "hostname/ipaddress".
	 * 
	 * @return
	 * 			current java host name and IP address string.
	 * 
	 */	
	public String getJavaHostNameIPAddress(){
		String hostNameIPAddress="unknown / 0.0.0.0";
		try{
			hostNameIPAddress=getJavaInetAddress().toString();
			hostNameIPAddress=hostNameIPAddress.toLowerCase();
		}
		catch (UnknownHostException ex){
			LogHandler.error("SysParameter.getJavaHostNameIPAddress()", ex);
		}
		return hostNameIPAddress; 
	}
	
	/**
	 * Returns the java InetAddress.
	 * 
	 * @return
	 * 			current java InetAddress.
	 * @throws UnknownHostException
	 * 			if host name or IP address can't be determined.
	 * 
	 */	
	public InetAddress getJavaInetAddress() throws UnknownHostException {

		// Only a successful lookup is cached. After an UnknownHostException the next call tries
		// again.
		if(localHost == null) {
			localHost = InetAddress.getLocalHost();
		}

		return localHost;

	}
	
	/**
	 * Returns the number of active Threads in thread group.
	 * 
	 * @return
	 * 			number of active Threads in thread group.
	 * 
	 */
	public int getJavaNumThreads(){
		// Counts only the current thread's group and its subgroups. activeCount is an estimate.
		return Thread.currentThread().getThreadGroup().activeCount();
	}

	/**
	 * Returns the java starting type.
	 * 	see STARTING_TYPE_* constants for more information.
	 * 
	 * @return
	 * 			java starting type.
	 * 
	 */	
	public int getJavaStartingType(){
		// isWebstart is tested first, and isApplet always returns false, so the cached value is
		// WEBSTART or APPLICATION.
		if (javaStartingType==STARTING_TYPE_UNCHECKED){
			if (isWebstart()){
				javaStartingType=STARTING_TYPE_WEBSTART;
			}
			else if (isApplet()){
				javaStartingType=STARTING_TYPE_APPLET;
			}
			else{
				javaStartingType=STARTING_TYPE_APPLICATION;
			}
		}
		return javaStartingType;
	}
	
	/**
	 * Returns the determined java operating system main type.
	 * 	1 = Unix, 2 = windows, 0 = unknown
	 * 
	 * @return
	 * 			JavaOSMainType
	 * 
	 */	
	public int getJavaOSMainType(){
		// detectJavaOSType sets both main and sub type, so this flag and the one in
		// getJavaOSSubType guard the same work.
		if (!isJavaOSTypeChecked){
			detectJavaOSType(); 
			isJavaOSTypeChecked = true;
		}
		return javaOSMainType;
	}
	
	/**
	 * Returns the determined java operating system sub type.
	 * 	1 = linux, 2 = windows XP, 3 = windows 2000, 0 = unknown
	 * 
	 * @return
	 * 			JavaOSSubType
	 * 
	 */	
	public int getJavaOSSubType(){
		
		if (!isJavaOSTypeChecked){
			detectJavaOSType(); 
			isJavaOSTypeChecked = true;
		}
		return javaOSSubType;
	}
	
	/**
	 * Get architecture width (32 or 64).
	 * First protected java variable "sun.arch.data.model" is tried to read.
	 * If this fails getJavaCPUArch() is requested.
	 * If this fails too, 0 will be returned. 
	 * @return architecture width (32 or 64), 0 if unknown.
	 */
	public int getArchitectureWidth(){
		if (!isArchWidthChecked){
			
			// first try to read protected var
			try{
				// Integer.parseInt(null) throws NumberFormatException, so a missing property lands
				// in the catch and archWidth stays 0.
				archWidth = Integer.parseInt(System.getProperty("sun.arch.data.model"));
			}
			catch(NumberFormatException e){}
			
			// matches() must cover the whole string, so "i.{1,1}86" accepts i386 through i686 but
			// nothing longer. If no pattern fits, 0 is cached.
			if (archWidth==0){
				// if protected var failed do some other safe checking
				if (getJavaCPUArch().matches("i.{1,1}86") || getJavaCPUArch().equals("x86")){
					archWidth = 32;
				}
				else if (getJavaCPUArch().equals("amd64") || getJavaCPUArch().matches("x.64")){
					archWidth = 64;
				}
			}
			
			isArchWidthChecked = true;
		}
		return archWidth;
	}
	
	/**
	 * Returns pid (process-ID). For example "12345" for process "12345@hostname".
	 * Returns -1 if determination of pid fails.
	 * 
	 * @return
	 * 			pid.
	 * 
	 */
	public long getPid(){
		if (!isPidChecked){
			try{
				Class<?> c=Class.forName("java.lang.management.ManagementFactory");
				Method m=c.getDeclaredMethod("getRuntimeMXBean");
				Object runtimeBean=m.invoke(null);
				c=Class.forName("java.lang.management.RuntimeMXBean");
				m=c.getDeclaredMethod("getName");
				String pname=(String)m.invoke(runtimeBean);
				// jvmName contains something like "12345@hostname"
				// validation
				int index=pname.indexOf('@');
				if (index>0){
					// For a name like "12345@hostname" this parses 12345. If there is no '@' after
					// at least one character, pid keeps its default 0 rather than -1, and that 0
					// is cached.
					pid=Long.parseLong(pname.substring(0, index));
				}
			}
			catch(Throwable e){
				LogHandler.warn("SysParameter.getPid(). Can't detect pid");
				// A non-numeric prefix fails in Long.parseLong and ends here as well.
				pid=-1;
			}
			isPidChecked = true;
		}
		return pid;
	}
	
	/**
	 * Returns the mainClass Name. This is the main className of the process.
	 * Example: com.peldato.appserver.stdapplications.messdatupload.MessDatUploader
	 * returns, in case that anything fails, "unknown".
	 * 
	 * @return
	 * 			mainClass Name.
	 * 
	 */
	public String getMainClassName(){
		
		// A set itac.mainclass system property overrides any stack inspection. Threads are
		// examined only when the property is absent.
		if (!isMainClassNameChecked){
			
			// first check if java starter parameter is set
			mainClassName=System.getProperty("itac.mainclass");
			String tmpITACClassName=null;  
			
			// only proceed if property is not set
			if (mainClassName==null){
				
				// get all stack traces of available threads
				Map<Thread,StackTraceElement[]> allTraces = null;
				try{
					allTraces = Thread.getAllStackTraces();
					Iterator<Thread> threadsIter = allTraces.keySet().iterator();
					
					// loop over all available threads
					while (threadsIter.hasNext()){
						// The outer loop does not stop after a match, so a later thread with a
						// "main" frame replaces an earlier result. Thread.getAllStackTraces gives
						// no defined thread order.
						StackTraceElement[] stackTraces = allTraces.get(threadsIter.next());
						
						// Check if this is an applet
						if(getJavaStartingType() == SysParameter.STARTING_TYPE_APPLET) {
							for (int i=0; i<stackTraces.length; i++){
								Class<?> tmpClass = Class.forName(stackTraces[i].getClassName());
								// Check if the init method of the instance implementing the applicable class is invoked
								if(Applet.class.isAssignableFrom(tmpClass)) {
									if(stackTraces[i].getMethodName().equals("init")) {								
										mainClassName = stackTraces[i].getClassName();
										break;
									}					
								}
							}
						// Default (Application)
						} else {
							// Frames run from innermost to outermost, so the first "main" frame is
							// the entry of that thread. Each com.peldato frame seen before it
							// overwrites tmpITACClassName, so the one nearest to main is kept.
							for (int i=0; i<stackTraces.length; i++){
								if (stackTraces[i].getMethodName().equals("main")){
									// main is found, now extract main application class name
									mainClassName = stackTraces[i].getClassName();
									break;
								}
								// check if there is at least a tmpITACClassName found
								String tmpName = stackTraces[i].getClassName();
								if (tmpName.startsWith("com.peldato")){
									tmpITACClassName = tmpName;
								}
							}
						}
					}
				}
				catch(Throwable tc){
					LogHandler.error("SysParameter.getMainClassName(). Error while detect mainClass!", tc);
				}
			}
			
			// if still not found use tmpITACClassName
			if (mainClassName==null){
				if (tmpITACClassName!=null){
					// if we have subclasses (e.g. "Clazz$1") use Clazz as mainClassName
					int index = tmpITACClassName.lastIndexOf("$");
					mainClassName = tmpITACClassName;
					if (index!=-1){
						// Cuts at the last '$' only: "com.peldato.A$B$1" becomes
						// "com.peldato.A$B".
						mainClassName = tmpITACClassName.substring(0, index);
					}
				}
				else{
					// if by any chance no class name was found use "unknown"
					LogHandler.error("SysParameter.getMainClassName(). Not able to detect mainClass!");
					mainClassName = UNKNOWN_STRING;
				}
			}
			
			// Set even when the result is "unknown", so detection runs once per process.
			isMainClassNameChecked=true;
		}
		return mainClassName;
	}
	
	/**
	 * Indicates if messdat upload is working with batch insert.
	 * 
	 * @return
	 * 			true if yes, false if no.
	 * 
	 */
	public boolean isMessDatBatchInsert(){
		// Any value of zero or below counts as no batching.
		return (getMessDatBatchSize() > 0);
	}
	
	/**
	 * Returns the batch size of messdat-uploader.
	 * 
	 * @return
	 * 			batch size. -1 if currently no batch is used.
	 * 
	 */
	public int getMessDatBatchSize(){
		
		String messDatBatchSizeStr = System.getProperty("com.peldato.appserver.messdatupload.batchsize");
		int messDatBatchSize = -1;
		try{
			// Integer.parseInt(null) throws NumberFormatException, so an absent or non-numeric
			// property gives -1. The property is read fresh on every call.
			messDatBatchSize =Integer.parseInt(messDatBatchSizeStr);
		}
		catch(NumberFormatException nfe){}

		return messDatBatchSize;
	}
	
	/**
	 * Returns the current working directory.
	 *     E.g. "C:\prog\complist"
	 * 
	 * @return
	 * 			The complete current working directory path.
	 * 
	 */
	public String getCurrentWorkingDirectory(){
		
		// we will use a File object to get the cwd
		File cwdFile = new File(".");
		String curDir;
		try {
			// (e.g.: C:\prog\complist)
			curDir = cwdFile.getCanonicalPath();
		} catch (Throwable th) {
			// use absolute path instead of canonical one 
			// (e.g.: C:\prog\complist\.\)
			LogHandler.error("SysParameter.getCurrentWorkingDirectory(). Can't detect canonical working directory. Using absolut path instead.", th);
			// The absolute path keeps the "." segment, e.g. "C:\prog\complist\.".
			curDir = cwdFile.getAbsolutePath();
		}
		
		return curDir;
	}

	/**
	 * Returns the version of the current build, read from the first line of META-INF\itacversion.txt.
	 *     e.g.:
	 *         2.5.1 - Project Lithium - Build 5402
	 * 
	 * @return
	 * 			- stringcontent from META-INF\itacversion.txt
	 * 			- "undetectable" if any exception occurs
	 * 
	 */
	public String getItacBuildVersion(){
		
		if (!isItacBuildVersionChecked){
			// we will use BufferedReader to read from fileURI
			BufferedReader reader = null;
			
			try{
				// retrieve URL to file
				URL fileURI = SysParameter.class.getClassLoader().getResource("META-INF/itacversion.txt");
				// getResource returns null when the file is missing. openConnection then throws
				// NullPointerException, which the outer Throwable handler turns into
				// "undetectable".
				try{
					
					// open connection to the file
					URLConnection m_urlCon = fileURI.openConnection();
					// file should not be cached
					m_urlCon.setUseCaches(false);
					
					// create reader
					reader = new BufferedReader(new InputStreamReader(m_urlCon.getInputStream()));
					
					// only the first line is read
					itacBuildVersion = reader.readLine();
					
				} catch (IOException nfe2){
					// if we still found nothing, we'll accept it.
					itacBuildVersion = "undetectable";
				}
			} catch (Throwable th) {
				itacBuildVersion = "undetectable";
			} finally{
				// finally we release the read access
				if (reader!=null)
					try{reader.close();} catch (IOException nfe3){}
			}
			// readLine returns null for an empty file, and that null is cached too. The flag is
			// set on every path, so the file is read at most once.
			isItacBuildVersionChecked = true;
		}
		
		return itacBuildVersion;
	}
	
	/**
	 * Returns the time stamp of the current build, read from META-INF\itacbuilddate.txt.
	 *     e.g.:
	 *         05.01.2009 14:17:17
	 * 
	 * @return
	 * 			- first stringline from META-INF\itacbuilddate.txt
	 * 			- "undetectable" if any exception occurs
	 * 
	 */
	public String getItacBuildTimeStamp(){
		
		if (!isItacBuildTimeStampChecked){
			// we will use fileReader to read from file "?/META-INF/itacbuilddate.txt"
			BufferedReader reader = null;
			try{
				// retrieve URL to file
				URL fileURI = SysParameter.class.getClassLoader().getResource("META-INF/itacbuilddate.txt");
				try{
					// open connection to the file
					URLConnection m_urlCon = fileURI.openConnection();
					// file should not be cached
					m_urlCon.setUseCaches(false);
					
					// create reader
					reader = new BufferedReader(new InputStreamReader(m_urlCon.getInputStream()));
					
					// we read from file the time-stamp (a line is e.g.: 05.01.2009 14:17:17)
					itacBuildTimeStamp = reader.readLine();
				
				} catch (IOException nfe2){
					// if we still found nothing, we'll accept it.
					itacBuildTimeStamp = "undetectable";
				}
			} catch (Throwable th) {
				itacBuildTimeStamp = "undetectable";
			} finally{
				// finally we release the read access
				if (reader!=null)
					try{reader.close();} catch (IOException nfe3){}
			}
			// Set on every path, so the file is read at most once. A null from an empty file stays
			// cached.
			isItacBuildTimeStampChecked = true;
		}
		
		return itacBuildTimeStamp;
	}
	
	/**
	 * Returns whether the complist is running via Java WebStart.
	 * 
	 * @return
	 * 			true if (Java WebStart), otherwise false.
	 * 
	 */
	public boolean isWebstart(){
		boolean ret = false;
		try{
			Class<?> serviceManagerClass = Class.forName("javax.jnlp.ServiceManager");
			// the JNLP classes must be available
			Class.forName("javax.jnlp.BasicService");
			Class.forName("javax.jnlp.UnavailableServiceException");
			
		    Method lookup = serviceManagerClass.getMethod("lookup", String.class);
		    // ServiceManager.lookup throws outside a JNLP launch, wrapped here in an
		    // InvocationTargetException, and ret stays false. The result is not cached, so every
		    // call repeats the class loading.
		    lookup.invoke(null, "javax.jnlp.BasicService");
		    
		    ret = true;
			
		} catch (Throwable ex) {}
		return ret;
	}
	

	/**
	 * Returns whether the complist is running as applet.
	 * 
	 * @return
	 * 			always false.
	 * 
	 */
	public boolean isApplet(){
		return false;
	}
	
	/**
	 * Determines the java operating system type, like Unix, Windows 2000, Windows XP or unknown.
	 * Stores the results into their corresponding variables.
	 * (see constants OS_MAIN_TYPE_* and OS_SUB_TYPE_* for correspondingnumbers) 
	 *
	 */	
	private void detectJavaOSType(){
		
		// check if its linux?
		if (getJavaOSName().toLowerCase().indexOf("linux")>=0){
			// indeed it's a linux
			javaOSMainType=OS_MAIN_TYPE_UNIX;
			javaOSSubType=OS_SUB_TYPE_LINUX;
		}
		// check if its windows?
		else if (getJavaOSName().toLowerCase().indexOf("windows")>=0){
			// indeed it's windows
			javaOSMainType=OS_MAIN_TYPE_WINDOWS;
			// check which windows
			if (getJavaOSName().toLowerCase().indexOf("xp")>=0){
				// Windows XP
				javaOSSubType=OS_SUB_TYPE_WINXP;
			}
			// check which windows
			else if (getJavaOSName().toLowerCase().indexOf("2000")>=0){
			// Windows 2000	
				javaOSSubType=OS_SUB_TYPE_WIN2000;
			}
			else{
				// nothing else
				javaOSSubType=OS_SUB_TYPE_UNKNOWN;
			}
		}
		else{
			// neither Unix nor windows, nothing else known so far
			javaOSMainType=OS_MAIN_TYPE_UNKNOWN;
			// Reached for any OS name without "linux" or "windows", including other Unix-like
			// systems.
			javaOSSubType=OS_SUB_TYPE_UNKNOWN;
		}

	}
}
