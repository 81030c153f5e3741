/*
 * Static configuration and helpers shared by a JDBC client program. Callers assign programProp
 * from loadProgramProperties before calling getURL, because getURL reads server, port and dbName
 * from it. Console logging only prints when the print flag is set, and the named timers only run
 * when perfStatPrint is set. The class also formats elapsed times, truncates strings, redirects
 * standard output and error through Tee into files, and reads SQL command files into one line.
 */
package ibm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")

public class Utils {

	public static boolean driverLoaded=false;
	public static String clientProgramName="not yet set";
	/**
	 * When the OUTPUT_DIR system property is unset, relative output goes to the working directory
	 * ".".
	 */
	public static String OUTPUT_DIR = (System.getProperty("OUTPUT_DIR")==null)?".":System.getProperty("OUTPUT_DIR");
	public static String sqlTerminator=";";
	public static String ConnectionPropFile="connection.properties";
	public static Properties programProp=null;
	public static BufferedWriter logfp = null;
	
    public static final SimpleDateFormat logTime =  new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Sets "WIN" or "z/OS" from the upper-cased os.name prefix, and "OTHER" for any other system.
	 */
	public static String osType=(System.getProperty("os.name").toUpperCase().startsWith("WIN")?"WIN":(System.getProperty("os.name").toUpperCase().startsWith("Z/OS")?"z/OS":"OTHER"));
    public static final String filesep = System.getProperty("file.separator");
    public static final String linesep = System.getProperty("line.separator");
	public static int fetchSize=1000;
	public static boolean perfStatPrint;
	/**
	 * These flags default to false, so log and plog print nothing until a caller sets them.
	 */
	public static boolean print, retry, tpsreport, autoCommit;
	public static long totalTransactions;
	public static long appDelay;
	public static int  totalRunTimeInSeconds;
	public static int  reportDisplayTimeIntervalInSec;
	
	
	
	// returns elapsed time between 'start' time and current time
	public static String getElapsedTime(long start) {
		// Splits the span into whole seconds plus a millisecond remainder. For example, 3725500 ms
		// gives elapsed 3725 and ms 500; there are no days, 1 hour, then 125 s gives 2 mins and 5
		// s, so the result is "1 hour 2 mins 5.500 sec".
		long now = System.currentTimeMillis();
		String elapsedTimeStr = "";
		long elapsed = (now-start)/1000;
		int ms = (int)(now-start - (elapsed)*1000);
		if (elapsed >= 60*60*24) {
			int days = (int)elapsed/(60*60*24);
			if(days>1) {
				elapsedTimeStr = days+ " days ";
			} else {
				elapsedTimeStr = days+ " day ";
			}
		}
		// Strips whole days so that only the remainder is split into hours.
		elapsed = elapsed%(60*60*24);
		if (elapsed >= 60*60 && elapsed < 60*60*24) {
			int hours = (int)elapsed/(60*60);
			if(hours>1) {
				elapsedTimeStr += hours + " hours ";
			} else {
				elapsedTimeStr += hours + " hour ";	
			}
		}
		elapsed = elapsed%(60*60);
		if (elapsed >= 60 && elapsed < 60*60) {
			int min = (int)elapsed/60;
			if(min>1) {
				elapsedTimeStr += min + " mins ";
			} else {
				elapsedTimeStr += min + " min ";
			}
		}
		int sec = (int)elapsed%60;
		elapsedTimeStr += sec + "." + String.format("%03d", ms) + " sec";
		return elapsedTimeStr;
	}

	/**
	 * Returns "" for a null object or a maxLength of 0, and returns a string that fits unchanged.
	 * Otherwise the suffix, "..." when null, replaces the tail. For example, ("abcdefgh", 5, null)
	 * keeps 2 chars and gives "ab...". If maxLength is shorter than the suffix, only the suffix's
	 * first maxLength chars are returned, so maxLength 2 gives "..".
	 */
	public static String truncStr(Object obj, int maxLength, String suffix) {
		if (obj == null || maxLength == 0) {
			return "";
		}
		String str = obj.toString();
		if (str.length() <= maxLength) {
			return str;
		} else {
			if(suffix == null) {
				suffix = "...";
			}
			int maxNumChars = maxLength - suffix.length();
			if (maxNumChars < 0) {
				str = suffix.substring(0, maxLength);
			} else if (str.length() > maxNumChars) {
				str = str.substring(0,maxNumChars) + suffix;
			}
			return str;
		}	
	}
	
	/**
	 * Mode "rw" creates the file if it is missing before cutting it to zero length. Failures are
	 * printed, not thrown.
	 */
	public static void truncateFile(String fileName) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(fileName, "rw");
			file.setLength(0l);
		} catch (IOException x) {
			System.err.println(x);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * Counts every occurrence of the character. For example, "a=? and b=?" with '?' returns 2.
	 */
	public static int countParams(CharSequence haystack, char needle)
	{
	    int count = 0;
	    for (int i = 0; i < haystack.length(); i++) {
	        if (haystack.charAt(i) == needle) {
	            count++;
	        }
	    }
	    return count;
	}

	public static void createOutputDir() {
		File tmpfile = new File(Utils.OUTPUT_DIR);
		// The result of mkdirs is not checked; the canonical path is logged either way.
		tmpfile.mkdirs();
		try {
			log("OUTPUT_DIR is : " + tmpfile.getCanonicalPath());
		} catch (IOException e1) {
			log(e1.getMessage());
		}		   
	}
    public static void log(String msg) {
    	if(print) {
    		// The timestamp uses timestampFormat, "yyyy-MM-dd HH.mm.ss.SSS", not logTime.
    		System.out.println("[" + Utils.timestampFormat.format(new Date()) + "] " +  msg);
    	}
    }

    public static void plog(String msg) {
    	// Same output as log, but gated by perfStatPrint, so timing lines can be turned on
    	// separately.
    	if(perfStatPrint) {
    		System.out.println("[" + Utils.timestampFormat.format(new Date()) + "] " +  msg);
    	}
    }

    public static void fplog(String msg) {
    	try {
			// Writes only after a caller has assigned logfp; the BufferedWriter is not flushed
			// here.
			if (logfp!= null) {
				logfp.write("[" + Utils.timestampFormat.format(new Date()) + "] " +  msg + linesep);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    public static String FormatCMDString(String inputStr) {
    	if(inputStr == null || inputStr.equals("")) {
    		return inputStr;
    	} else {
    		// Doubles each backslash. The regex matches one backslash, and the replacement's four
    		// backslashes mean two literal ones, so "C:\dir" becomes "C:\\dir".
    		return inputStr.replaceAll("\\\\", "\\\\\\\\");
    	}
    }
    public static void ReplaceStandardError(String logFileName) {
    	// A bare file name with no separator is placed under OUTPUT_DIR.
    	if (!logFileName.contains(filesep))  {
    		logFileName = OUTPUT_DIR + filesep + logFileName; 
    	}
        PrintStream err;
		try {
			// Opens in append mode, so earlier error logs are kept; the current System.err and the
			// file are both handed to Tee.
			err = new PrintStream(new FileOutputStream(logFileName, true));
	    	PrintStream tee = new Tee(System.err, err);
	    	System.setErr(tee);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
    }

    public static void ReplaceStandardOutput(String logFileName) {
    	if (!logFileName.contains(filesep))  {
    		logFileName = OUTPUT_DIR + filesep + logFileName; 
    	}
        PrintStream output;
		try {
			// Unlike ReplaceStandardError, this opens with append false, so each run overwrites
			// the file.
			output = new PrintStream(new FileOutputStream(logFileName, false));
	    	PrintStream tee = new Tee(System.out, output);
	    	System.setOut(tee);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
    
	private final static java.text.SimpleDateFormat timestampFormat = new java.text.SimpleDateFormat ("yyyy-MM-dd HH.mm.ss.SSS");

	/**
	 * Holds one Stopwatch per key, reused across start and stop pairs.
	 */
	private static Hashtable<String, Stopwatch> timeKeeper = new Hashtable<String, Stopwatch>();
	
	public static void StartTimeKeeper(String key) {
		if (!perfStatPrint) {
			return;
		}
		// A no-op unless perfStatPrint is set; an existing Stopwatch for the key is restarted
		// instead of replaced.
		Stopwatch s = null;
		if (timeKeeper.containsKey(key)) 
		{
			 s = timeKeeper.get(key);
		} else {
			s = new Stopwatch();
			timeKeeper.put(key, s);
		}
		s.start();
	}

	public static void StopTimeKeeper(String key) {
		if (!perfStatPrint) {
			return;
		}
		if (timeKeeper.containsKey(key)) 
		{
			Stopwatch s = timeKeeper.get(key);
			s.stop();
			// The key is left-aligned and the time right-aligned, each in 20 columns. The reset
			// after printing makes the next pair for this key report its own span; a key never
			// started is ignored.
			plog(String.format("%1$-20s:%2$20s",key, s.toString()));
			s.reset();
		}
	}

	public static void RunTimeReport() {
		String format = "%1$-20s:%2$20s";
		Enumeration<String> e = timeKeeper.keys();
		// Printed through log, so print gates this report rather than perfStatPrint. Hashtable
		// enumeration order is unspecified.
		log(String.format(format, "Component", "Elapsed Time"));
		while(e.hasMoreElements()) {
			String  key = e.nextElement();
			Stopwatch s = timeKeeper.get(key);
			log(String.format(format, key, s.toString()));								
		}		
	}
	
	public static String removeQuote(String name) {
		if(name == null||name.length()==0) {
			return name;
		}
		int len = name.length();
		// Only the first character is checked for a double quote, then both first and last are
		// dropped, so "\"abc\"" gives "abc". A two-character value is returned as is.
		if(name.charAt(0) == '\"' && len > 2) {
			return name.substring(1,len-1);
		} else {
			return name;
		}
	}
	public static boolean FileExists(final String fileName) {
		if (fileName == null) {
			return false;
		}
		// Quotes are stripped first, so a quoted path from a property still resolves.
		File f = new File(Utils.removeQuote(fileName));
		return f.exists(); 
	}

	/**
	 * The text "null", in any case, counts as missing. An empty string counts as missing only when
	 * emptyStringValid is false.
	 */
	public static String getDefaultString(String value, String defaultValue, boolean emptyStringValid) {
		if (emptyStringValid) {
			if (value == null || value.equalsIgnoreCase("null")) {              
				return defaultValue;
			} else { 
				return value;
			}
        }else {
			if (value == null || value.length() == 0 || value.equalsIgnoreCase("null")) {
	                return defaultValue;
	        } else { 
	                return value;
	        }
        }
	}      
	
	public static String getDefaultString(String value, String defaultValue) {
	       return getDefaultString(value, defaultValue, false);
	}
	
	public static String getURL() {
		String server = Utils.getDefaultString(programProp.getProperty("server"), "localhost");
	    String port = Utils.getDefaultString(programProp.getProperty("port"), "50000");
	    String dbName = Utils.getDefaultString(programProp.getProperty("dbName"), "sample");
		return "jdbc:db2://" + server + ":" + port + "/" + dbName;
	}
		
	private static void loadDriver() {
		// driverLoaded makes repeated calls load the driver once. A failure ends the process with
		// exit code -1.
		if (!driverLoaded) {
		StartTimeKeeper("loadDriver");
	        String driverName="com.ibm.db2.jcc.DB2Driver";
			try {
				Class.forName(driverName).newInstance();
				Utils.log("Driver " + driverName + " loaded");
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
			StopTimeKeeper("loadDriver");
			driverLoaded = true;
		}
		
	}

	public static String readSQLCommandFile(String fileName) {
		StringBuffer sb = new StringBuffer();
		try {
			LineNumberReader in  
		         = new LineNumberReader(new FileReader(fileName));
		      String line;
		      while ((line = in.readLine()) != null)
		      {
		    	  // skip comment lines
		    	  if (Pattern.matches("^#.*", line) || Pattern.matches("^\\s*?--.*", line)) {
		    		  continue;
		    	  }
		    	  sb.append(line + " ");
		      }
		      in.close();
		} catch(FileNotFoundException e) {
			log("Command file '" + fileName + "' not found. Exiting ...");
			System.exit(-1);
		} catch(Exception ex) {
			log("Error reading command  file '" + fileName + "'");
			System.exit(-1);
		}
		
		//replace continuous whitespaces with a single space
		Pattern p = Pattern.compile("\\s+");
		Matcher m = p.matcher(sb.toString());
		String modifiedLine=m.replaceAll(" ");
		
		//replace \s* (term) \s* with term
		p = Pattern.compile("\\s*"+sqlTerminator+"\\s*");
		m = p.matcher(modifiedLine);
		String line = m.replaceAll(sqlTerminator);
		return line;
	}
	
	/**
	 * Resolution order: the system property named by dToken; for "db2.jcc.propertiesFile" only,
	 * ConnectionPropFile when that is unset or empty; then a file on disk, then a classpath
	 * resource, then one more file attempt whose failure is logged and leaves no properties, so
	 * every setting takes its default. Loading also sets clientProgramName and loads the driver.
	 */
	public static Properties loadProgramProperties(String dToken) {
		Properties prop=new Properties();
		String propFile=System.getProperty(dToken);
		if ((propFile == null || propFile.equals("")) && dToken.equalsIgnoreCase("db2.jcc.propertiesFile")) {
				propFile=Utils.ConnectionPropFile;
		}
	    try {
	    	if (Utils.FileExists(propFile)) {
				try (InputStream in = new FileInputStream(propFile)) { prop.load(in); }
				Utils.log("Local Configuration file loaded: '" + propFile +"'" + "(" + prop.size() +")");
	    	} else {
				// Tried only when no file exists at that path, so a file on disk takes priority
				// over a resource of the same name.
				InputStream istream = ClassLoader.getSystemResourceAsStream(propFile);
				if (istream == null) {
					try (InputStream in = new FileInputStream(propFile)) { prop.load(in); }
					Utils.log("Configuration file loaded: '" + propFile + "'" + "(" + prop.size() + ")");
				} else {
					prop.load(istream);
					istream.close();
					Utils.log("Configuration file loaded from jar: '" + propFile +"'" + "(" +prop.size() +")");
				}
	    	}
	    } catch (Exception e) {
			 Utils.log("Error loading " + dToken + " property file " + propFile);
			prop = new Properties();
			e.printStackTrace();
		}
	    
	    // Defaults to "purescale" when the property is missing, empty or "null". WLMReport builds
	    // its workload and service class names from this value.
	    Utils.clientProgramName=Utils.getDefaultString(prop.getProperty("clientProgramName"), "purescale");
		Utils.loadDriver(); 
	    return prop;
	}

}
