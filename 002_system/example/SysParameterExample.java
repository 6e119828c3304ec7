/*
 * Builds one SysParameter and prints every value it exposes to standard output, one "label: value"
 * line each; args is never read, and the order of the lines is only the order of the calls below.
 */
import com.peldato.util.system.SysParameter;

/**
 * Prints what SysParameter returns on this machine.
 * Run from the project root after the build:
 * java -cp 002_system/target/classes 002_system/example/SysParameterExample.java
 */
public class SysParameterExample {
	public static void main(String[] args) {
		SysParameter sys = new SysParameter();
		// String concatenation turns a null result into the text "null" and a number into its
		// decimal form, so none of these getters needs a null check before printing.
		System.out.println("totalPhysicalMemory: " + sys.getTotalPhysicalMemory());
		System.out.println("javaMaxMemory: " + sys.getJavaMaxMemory());
		System.out.println("javaTotalMemory: " + sys.getJavaTotalMemory());
		System.out.println("javaFreeMemory: " + sys.getJavaFreeMemory());
		System.out.println("javaUsedMemory: " + sys.getJavaUsedMemory());
		System.out.println("javaVersion: " + sys.getJavaVersion());
		System.out.println("javaVendor: " + sys.getJavaVendor());
		System.out.println("javaOSName: " + sys.getJavaOSName());
		System.out.println("javaOSMainType: " + sys.getJavaOSMainType());
		System.out.println("javaOSSubType: " + sys.getJavaOSSubType());
		System.out.println("architectureWidth: " + sys.getArchitectureWidth());
		System.out.println("javaHostName: " + sys.getJavaHostName());
		System.out.println("javaIPAddress: " + sys.getJavaIPAddress());
		System.out.println("javaDomainName: " + sys.getJavaDomainName());
		System.out.println("javaCanonicalHostName: " + sys.getJavaCanonicalHostName());
		System.out.println("javaUserName: " + sys.getJavaUserName());
		System.out.println("pid: " + sys.getPid());
		System.out.println("mainClassName: " + sys.getMainClassName());
		System.out.println("itacBuildVersion: " + sys.getItacBuildVersion());
		System.out.println("itacBuildTimeStamp: " + sys.getItacBuildTimeStamp());
		System.out.println("itacTempDir: " + sys.getItacTempDir());
		System.out.println("javaStartingType: " + sys.getJavaStartingType());
		System.out.println("messDatBatchSize: " + sys.getMessDatBatchSize());
		// This getter returns a boolean, so the line prints true or false.
		System.out.println("messDatBatchInsert: " + sys.isMessDatBatchInsert());
	}
}
