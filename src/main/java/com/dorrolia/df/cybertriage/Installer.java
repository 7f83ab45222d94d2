/*
 * Loads native Windows libraries from the module's installation folder as soon as the class is
 * initialised, and acts as the module's NetBeans lifecycle hook. The static block runs
 * loadDynLibraries, which returns at once on non-Windows systems. On Windows it builds a folder
 * path from the installation directory and the CPU architecture, then loads each library by
 * absolute path with System.load. Each group of loads has its own try block, so a failing library
 * is logged and the later groups still run. The constructor turns off HiDPI scaling through system
 * properties, and the lifecycle overrides defer to the base class and log.
 */
package com.dorrolia.df.cybertriage;

import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.modules.InstalledFileLocator;
import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {
    private static String OS_NAME_UNKNOWN = "unknown";
    private static final Logger logger = Logger.getLogger(Installer.class.getName());
            
    public static  String getOSName() {
        // Falls back to "unknown" when the os.name property is absent, so callers never receive
        // null.
        return System.getProperty("os.name", OS_NAME_UNKNOWN);
    }
    
    public static boolean isWindowsOS(){
	// Lower-cases with a fixed English locale so the result does not depend on the default
	// locale's case rules, for example the Turkish dotless i.
	return getOSName().toLowerCase(Locale.ENGLISH).contains("windows");
    }	
    
    public static boolean is64BitJVM(){
	String dataModel = System.getProperty("sun.arch.data.model");
        return dataModel.equals("64");
    }
    
    
    private static String cpuArchitectureFolderName() {
        String cpuArch = System.getProperty("os.arch");
        logger.log(Level.INFO,  String.format("CPU architecture: %s",  cpuArch));
        // The lower-cased architecture name, such as "amd64", becomes the last folder in the DLL
        // path, so the shipped folders must be named to match it.
        return cpuArch.toLowerCase(Locale.ENGLISH);
    }
    
    private static void loadDynLibraries() {
        // Every library below is a Windows DLL, so other systems skip the whole method.
        if (isWindowsOS() == false) {
            return;
        }
        
        // Locates this module's installed modules directory and takes its parent as the
        // application directory.
        String ctAppInstallationDirectory = InstalledFileLocator.getDefault().locate("modules", "com.dorrolia.df.cybertriage", false).getParent();
        // For an installation directory D on a JVM reporting "amd64", this yields
        // D\modules\lib\amd64.
        String dllFolderPath= Path.of(ctAppInstallationDirectory, "\\modules\\lib", cpuArchitectureFolderName()).toString();
        // The trailing separator lets each file name below be appended directly to the folder
        // path.
        dllFolderPath = dllFolderPath.concat("\\");
        logger.log(Level.INFO,  String.format("DLL folder path: %s",  dllFolderPath));
        
        // *** Load Visual C Runtime libs ***
        try {
            // System.load needs an absolute path. The first call that throws ends this block, so
            // the files listed after it are not attempted, while the zlib block and the later
            // blocks still run.
            System.load(dllFolderPath + "api-ms-win-core-console-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-datetime-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-debug-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-errorhandling-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-file-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-file-l1-2-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-file-l2-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-handle-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-heap-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-interlocked-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-libraryloader-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-localization-l1-2-0.dll" );
            System.load(dllFolderPath + "api-ms-win-core-memory-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-namedpipe-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-processenvironment-l1-1-0.dll");
            System.load(dllFolderPath + "api-ms-win-core-processthreads-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-core-processthreads-l1-1-1.dll");
            System.load(dllFolderPath +"api-ms-win-core-profile-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-core-rtlsupport-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-core-string-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-core-synch-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-core-synch-l1-2-0.dll");
            System.load(dllFolderPath +"api-ms-win-core-sysinfo-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-core-timezone-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-core-util-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-conio-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-convert-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-environment-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-filesystem-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-heap-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-locale-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-math-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-multibyte-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-private-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-process-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-runtime-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-stdio-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-string-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-time-l1-1-0.dll");
            System.load(dllFolderPath +"api-ms-win-crt-utility-l1-1-0.dll");
            System.load(dllFolderPath +"ucrtbase.dll");
            System.load(dllFolderPath +"vcruntime140.dll");
            System.load(dllFolderPath +"msvcp140.dll");            
            
            // Logged only when every file in the list above loaded without error.
            logger.log(Level.INFO,"Visual C Runtime libraries loaded");
        } catch (UnsatisfiedLinkError e) {
            // The error is logged as severe but not rethrown, so class initialisation carries on
            // without the files that were not loaded.
            logger.log(Level.SEVERE, "Error loading Visual C Runtime libraries, ", e);
        } 
        
        
        // *** Load zlib **
        try {
            // zlib, EWF, VMDK, VHDI, the JNI helper and libcrypto each load in their own try
            // block, so one failing file does not stop the others.
            System.load(dllFolderPath + "zlib.dll");
            logger.log(Level.INFO,"ZLIB library loaded loaded");
        } catch (UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "Error loading ZLIB library, ", e);
        }

        
        // *** Load "libewf.dll"
        try {
            System.load(dllFolderPath + "libewf.dll");
            logger.log(Level.INFO,"EWF library loaded");
        } catch (UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "Error loading EWF library, ", e);
        }
        
        try {
            System.load(dllFolderPath + "libvmdk.dll");
            logger.log(Level.INFO,"VMDK library loaded");
        } catch (UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "Error loading VMDK library, ", e);
        }
        
        try {
            System.load(dllFolderPath + "libvhdi.dll");
            logger.log(Level.INFO,"VHDI library loaded");
        } catch (UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "Error loading VHDI library, ", e);
        }

        
        // *** Load "librunas_jni.dll"
        try {
            System.load(dllFolderPath + "librunas_jni.dll");
            logger.log(Level.INFO,"librunas_jni library loaded");
        } catch (UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "Error loading librunas_jni library, ", e);
        }
        
        // *** Load "libcrypto-1_1-x64.dll"
        try {
            System.load(dllFolderPath + "libcrypto-1_1-x64.dll");
            logger.log(Level.INFO,"libcrypto-1_1-x64 library loaded");
        } catch (UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "Error loading libcrypto-1_1-x64 library, ", e);
        }
        
        // *** Load "libcrypto-1_1-x64.dll"
        try {
            System.load(dllFolderPath + "libcrypto-1_1-x64.dll");
            logger.log(Level.INFO,"libcrypto-1_1-x64 library loaded");
        } catch (UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, "Error loading libcrypto-1_1-x64 library, ", e);
        }
    }
    
    static {
        // Runs once when the class is initialised, before any instance is constructed.
        loadDynLibraries();
    }
    
    public Installer() {
        logger.log(Level.INFO,"core installer created");
        // Both properties are read when Java2D and JavaFX start up, so they only take effect if
        // set before then; "false" turns off their HiDPI scaling.
        System.setProperty("sun.java2d.dpiaware", "false");
        System.setProperty("prism.allowhidpi", "false");
    }
    
    @Override
    public void restored(){
        // Called by the NetBeans module system when the module starts; this override adds nothing
        // to the base behaviour.
        super.restored();
    }
    
    @Override
    public void validate() throws IllegalStateException {
        // Runs before the module is loaded, where an IllegalStateException would stop it from
        // loading; this override only logs after the base check.
        super.validate();
        logger.log(Level.INFO,"validate()");
    }
    
    @Override
    public void uninstalled(){
        super.uninstalled();
        logger.log(Level.INFO,"uninstalled()");
    }
    
    @Override
    public void close(){
        // Runs as the application shuts down; the base call happens before the log entry.
        super.close();
        logger.log(Level.INFO,"close()");
    }
}
