/*
 * Manages one YAML file in the plugin's data folder, optionally in a subfolder, paired with a
 * bundled resource at the same relative path. The constructor copies the bundled resource out when
 * the file is missing. getConfig loads the file lazily through reloadConfig, which also copies a
 * file that parsed into LastOKFiles and attaches the bundled copy as defaults. Other methods back
 * the file up, swap it with sibling files by copy-then-delete, and list locale files by name.
 * saveMergeValues and checkSyntax rewrite the file line by line through getKeyValue and
 * yamlInQuotes into a ".temp" sibling, which replaceWithYAML then swaps in.
 */
package io.github.bravizo.itemstayput;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileAccessor {
	public final ItemStayPut plugin;
	private String fileName;
	private String fileNameResource;
	private File thisFile;
	/**
	 * Null until a load succeeds; getConfig calls reloadConfig for as long as it stays null.
	 */
	private FileConfiguration fileConfiguration;

	private File dataFolder;
	private File fileFolder;
	
	/**
	 * Set only when a subfolder is given; backup appends it so backups mirror the data-folder
	 * layout.
	 */
	private String subFolderName = null;
	private String localeFolderName = "Locale";
	private String localeFilePrefix = "isplocale_";
	
	/**
	 * Time in milliseconds of the last load attempt; reloadConfig skips loading again within 1000
	 * ms of it.
	 */
	private Long lastLoaded = 0L;	

	public FileAccessor(ItemStayPut plugin, String fileName) {
		this(plugin, null, fileName);
	}

	public FileAccessor(ItemStayPut plugin, String subFolder, String fileName) {
		if (plugin == null) {
			throw new IllegalArgumentException("plugin cannot be null");
		}
		this.plugin = plugin;
		this.fileName = fileName;

		dataFolder = plugin.getDataFolder();
		if (subFolder == null) {
			fileNameResource = fileName;
			fileFolder = dataFolder;
		} else {
			// Resource paths inside the plugin jar always use "/", while fileFolder is built as a
			// platform File.
			fileNameResource = subFolder + "/" + fileName;
			fileFolder = new File(dataFolder, subFolder);
			subFolderName = subFolder;
		}
		
		if (dataFolder == null) {
			throw new IllegalStateException("cannot find plugin folder");
		}
		
		thisFile = new File(fileFolder, fileName);
		// Runs on every construction but copies the bundled resource only when the file does not
		// exist yet, so existing edits are kept.
		saveDefaultConfig();
	}
	
	public FileConfiguration getConfig() {
		if (fileConfiguration == null) {
			reloadConfig();
		}
		return fileConfiguration;
	}

	public boolean reloadConfig() {
		Boolean rc = true;
		
		// Throttle: if the last attempt was at t=5000 and this call is at t=5800, then 5000 < 4800
		// is false, so nothing is read and true is returned with the current configuration kept.
		if (lastLoaded < System.currentTimeMillis() - 1000) {
			// The stamp is set before loading, so a failed load also blocks further attempts for
			// one second.
			lastLoaded = System.currentTimeMillis();
			YamlConfiguration yconfig = new YamlConfiguration();
            try {
            	yconfig.load(thisFile);
            	fileConfiguration = yconfig;	
            	// A file that parsed is copied into LastOKFiles (plus the subfolder, if any) as a
            	// last-known-good copy.
            	backup("LastOKFiles");
		        // load bundled defaults as UTF-8
				InputStream defConfigStream = plugin.getResource(fileNameResource);
				if (defConfigStream != null) {
					YamlConfiguration defConfig = new YamlConfiguration();
			        try {
			        	defConfig.load(new InputStreamReader(defConfigStream, "UTF-8"));
			        	// Keys missing from the file fall back to the bundled values; a bundled
			        	// copy that fails to parse is ignored and the file is used on its own.
			        	fileConfiguration.setDefaults(defConfig);
			        } catch (Exception e) {}
			    }	
            } catch (Exception e) {
            	// On a read or parse error the previously loaded configuration stays in place and
            	// false is returned.
            	plugin.getLogger().log(Level.SEVERE, "Could not read file " + thisFile.getPath());
            	rc = false;
            }
		}
	    return rc;
	}
	
	public boolean saveConfig() {
		return saveConfig(false);
	}
	
	/**
	 * Returns true without writing when nothing has been loaded. With ordered, the normal YAML
	 * save is then overwritten by one "path: value" line per key from getKeys(true), in
	 * alphabetical TreeMap order, using each value's toString.
	 */
	public boolean saveConfig(boolean ordered) {
		boolean rc = true;
	    if (fileConfiguration != null && thisFile != null) {
	    	try {
		        getConfig().save(thisFile);
		        if (ordered) {
		        	// create a sorted config file  
		        	Map<String, Object> map = new TreeMap<String, Object>();       
		        	for (String key : getConfig().getKeys(true)) {                                                       
		        		map.put(key, getConfig().get(key));                             
		        	}        
		        	File fout = new File(fileFolder, fileName);  
		        	BufferedWriter outStream = new BufferedWriter(new FileWriter(fout));        
		        	for (Map.Entry<String, Object> entry: map.entrySet()) {
		        		outStream.write(entry.getKey() + ": "  + entry.getValue());  
		        		outStream.newLine();
		        	}
		        	outStream.close();
		        }
	        } catch (IOException ex) {
	            plugin.getLogger().log(Level.SEVERE, "Could not save config to " + thisFile.getPath(), ex);
	            rc = false;
	        }
	    }
	    return rc;
	}
	
	/**
	 * Parses the bundled copy on its own and returns null when the jar has no such resource; the
	 * file on disk is not read.
	 */
	public FileConfiguration getResource() {
		FileConfiguration resource = null;
		InputStream resourceStream = plugin.getResource(fileNameResource);
		if (resourceStream != null) {
			resource = YamlConfiguration.loadConfiguration(new InputStreamReader(resourceStream));
		}
		return resource;
	}
	
	public void saveDefaultConfig() {
		if (!thisFile.exists()) {
			plugin.saveResource(fileNameResource, false);
		}
    }

	/**
	 * Overwrites the file on disk with the bundled copy; the loaded configuration is not reloaded
	 * here.
	 */
	public void resetDefaultConfig() {
		plugin.saveResource(fileNameResource, true);
    }
	
	/**
	 * Lists names in the Locale folder that start with "isplocale_" and end in ".yml", e.g.
	 * "isplocale_en.yml".
	 */
	public List<String> getLocaleFileNames() {
		List<String> locFNamesList = new ArrayList<>();
		  File folder = new File(dataFolder,localeFolderName);
		  String[] dirlist = folder.list();
		  int prefixLen = localeFilePrefix.length();
		  for (String fname : dirlist) {
			  // The length test comes first so substring(0, prefixLen) stays in range;
			  // "isplocale_.yml" has length 14, which is not greater than 10 + 4, so it is
			  // rejected.
			  if (fname.length() > (prefixLen + 4) && fname.substring(0, prefixLen).equals(localeFilePrefix) && fname.substring(fname.lastIndexOf(".")).equals(".yml")) {
				  locFNamesList.add(fname);
			  }
		  }
		  return locFNamesList;
	}
	
	public List<String> getLocaleCodesFromFNames() {
		List<String> locNamesList = new ArrayList<>();
		List<String> locFileNamesList = this.getLocaleFileNames(); 
		if(locFileNamesList.size() > 0) {
			int prefixLen = localeFilePrefix.length();
			for (String fileName : locFileNamesList) {
				// For "isplocale_en.yml" this takes substring(10, 12), giving "en".
				locNamesList.add(fileName.substring(prefixLen, fileName.lastIndexOf(".")));
			}
		}
		return locNamesList;
	}
	
	/**
	 * Opens each listed name under fileFolder and maps its code to its language_desc; files
	 * without that key are left out.
	 */
	public HashMap<String, String> getLocaleNamesFromFiles() {
		// return hashmap of locale code and name
		HashMap<String, String> locNamesHashMap = new HashMap<>();
		
		List<String> locFileNamesList = this.getLocaleFileNames(); 
		int prefixLen = localeFilePrefix.length();
		for (String fName : locFileNamesList) {
			File locFile = new File(fileFolder.getPath(), fName);
		    FileConfiguration locFileConfig = YamlConfiguration.loadConfiguration(locFile); 
		    String desc = locFileConfig.getString("language_desc");
		    String code = fName.substring(prefixLen, fName.lastIndexOf("."));
		    if(desc != null && code != null) {
		    	locNamesHashMap.put(code, desc);
		    }
		}
		
		return locNamesHashMap;
	}
	/**
	 * The result is that the bundled copy ends up as "<name>.new" and the existing file is back
	 * under its own name. If the first copy fails, nothing else is attempted.
	 */
	public void copyToNew() {
		// Move the current file to filename.old, write the
		// bundled resource and move it to filename.new, then
		// move filename.old back to the original filename.
		Boolean fail = false;
		
		try {
			File from = new File(fileFolder, fileName);					
			File to = new File(fileFolder, fileName + ".old");
			// A copy followed by a delete serves as the rename in each of the three steps.
			Files.copy(from, to);
            from.delete();
        } catch (IOException e) { 
        	plugin.getLogger().warning(plugin.getName() + " could not copy " + fileName + " to " + fileName + ".old");
        	fail = true;
        }
		
		if (!fail) {
			this.plugin.saveResource(fileNameResource, true);
			try {				
				File from = new File(fileFolder, fileName);					
				File to = new File(fileFolder, fileName + ".new");
				Files.copy(from, to);
                from.delete();
           } catch (IOException e) { 
        	   plugin.getLogger().warning(plugin.getName() + " could not save new file: " + fileName + ".new");
           }			
	    }
			
		if (!fail) {
	        try {
	            File from = new File(fileFolder, fileName + ".old");					
				File to = new File(fileFolder, fileName);
				Files.copy(from, to);
                from.delete();
	        } catch (IOException e) { 
	           plugin.getLogger().warning(plugin.getName() + " could not rename old file back to original: " + fileName); 
	        }				
	    }
	}
	
	public void copyToYAML(String newYAMLFileName) {
		// Names are compared case-insensitively, so a copy never targets the file itself on a
		// case-insensitive file system.
		if (newYAMLFileName.toLowerCase().equals(fileName.toLowerCase())) {
			plugin.getLogger().warning(plugin.getName() + " For file copy, the filenames must be different: " + newYAMLFileName);
		} else {
			try {
				File to = new File(fileFolder, newYAMLFileName);
			    Files.copy(thisFile, to);
	        } catch (IOException e) {
	        	plugin.getLogger().warning(plugin.getName() + " failed to copy " + fileName);
	        }
			// Reloads even when the copy failed, subject to the one-second throttle.
			reloadConfig();
		}
	}
	
	public boolean replaceWithYAML(String YAMLFileName) {
		return replaceWithYAML(YAMLFileName,true);
	}

	/**
	 * Copies the named sibling in fileFolder over this file and deletes the sibling. A same-name
	 * request is only logged and still returns true. Passing reload as false lets callers that
	 * have just rewritten the file skip parsing.
	 */
	public boolean replaceWithYAML(String YAMLFileName, boolean reload) {
		boolean rc = true;
		if (YAMLFileName.toLowerCase().equals(fileName.toLowerCase())) {
			plugin.getLogger().warning(plugin.getName() + " For file replace, the filenames must be different: " + YAMLFileName);
		} else {
			try {
				File from = new File(fileFolder, YAMLFileName);
			    Files.copy(from, thisFile);
                from.delete();
	        } catch (IOException e) {
	        	plugin.getLogger().warning(plugin.getName() + " failed to replace " + fileName);
	        	rc = false;
	        }
			if (reload) {
			   reloadConfig();
			}
		}
		return rc;
	}
	
	public void backup() {
		backup(null);
	}

	/**
	 * With null, copies into the data-folder root; otherwise into dataFolder/bakFolder/subfolder,
	 * creating it as needed, e.g. "LastOKFiles" with subfolder "Locale" gives
	 * LastOKFiles/Locale/<name>. Guava throws IllegalArgumentException when source and target are
	 * the same file, as with null and no subfolder; that exception is caught and only logged.
	 */
	public void backup(String bakFolder) {
		File folder = dataFolder;
		if (bakFolder != null) {
			if (subFolderName !=null) {
			   bakFolder += File.separator + subFolderName;
			}
			folder = new File(dataFolder, bakFolder);
			folder.mkdirs();
		}
		try {
			File from = new File(fileFolder, fileName);					
			File to = new File(folder, fileName);
		    Files.copy(from, to);
        } catch (IOException | IllegalArgumentException e) {
        	plugin.getLogger().warning(plugin.getName() + " could not back up to " + fileName);
        }
	}
	
	public void saveMergeValues() {
		// Rebuilds the file from the bundled resource, keeping its comments
		// and layout but filling in the current values.
		
		int errno = 0;
		try {
			InputStream rscConfigStream = plugin.getResource(fileNameResource);
			// not bundled (a custom locale file): nothing to merge, the file stays as it is
			if (rscConfigStream == null) return;
			BufferedReader rscStream = new BufferedReader(new InputStreamReader(rscConfigStream,StandardCharsets.UTF_8));
			
			// Output goes to a ".temp" sibling, so the live file is untouched until the rewrite is
			// complete.
			File fout = new File(fileFolder, fileName + ".temp");
			FileOutputStream fos = new FileOutputStream(fout);
        	OutputStreamWriter osw = new OutputStreamWriter(fos,StandardCharsets.UTF_8);
        	BufferedWriter outStream = new BufferedWriter(osw);        
        	
        	if (rscStream != null) {
		      try {
		        List<String> outlines = new ArrayList<>();
		        List<String> rsclines = new ArrayList<>();
		        // the keys of the sections the current line lies in, by indentation
		        TreeMap<Integer, String> parents = new TreeMap<>();
		        String ln = null;
		        while ((ln = rscStream.readLine()) != null) {
		        	rsclines.add(ln);
		    	}
  		      	rscStream.close();
  		      	// Each bundled line is normalised by getKeyValue; parsed[2] is the rebuilt line,
  		      	// and an empty key marks a comment, a list item or a plain line.
  		      	for (int i = 0;i < rsclines.size(); i++) {
			      String [] parsed = this.getKeyValue(rsclines.get(i));
  		      	  String key = parsed[0];
  		      	  String line = parsed[2];
			      if (key.equals("")) {
			         outlines.add(line);
			      } else {
			         // An indented key is read under its full path, e.g. "section.key".
			         int indent = key.length() - key.trim().length();
			         // Entries at this indent or deeper belong to sections that have ended, so
			         // they are dropped first. For example, "a:" at indent 0 then "  b: x" at
			         // indent 2 gives path "a.b"; a later "c: y" at indent 0 clears both and gives
			         // "c".
			         parents.tailMap(indent).clear();
			         parents.put(indent, key.trim());
			         String path = String.join(".", parents.values());
			         // Text after the colon marks a scalar; its current value, when set, replaces
			         // the bundled one and is re-quoted through getKeyValue.
			         if (line.trim().length() > line.trim().indexOf(":") + 1) {
				        String activeValue = getConfig().getString(path);
				        if (activeValue != null) {
				    	   parsed = this.getKeyValue(key + ": \"" + activeValue + "\"");
				           line = parsed[2];
				        }
				        outlines.add(line);
			         } else {
				        // no value: key followed by a list
			        	outlines.add(key + ":");
			        	// j moves past the bundled list items, which are only lines beginning "- "
			        	// at column 0.
			        	int j = i + 1;
			            while (j < rsclines.size() && this.getKeyValue(rsclines.get(j))[0].equals("") && rsclines.get(j).startsWith("- ")) {
			            	j++;
			            }
			            // The current items are written first, and bundled items beyond their
			            // count are kept. With 3 bundled items and 1 current item, the output is
			            // the current item followed by bundled items 2 and 3; with more current
			            // items, l starts at or past j and no bundled items are kept.
			            int cnt = getConfig().getStringList(path).size();
			            int k = 0;
			            while (k < cnt) {
			            	outlines.add("- " + getConfig().getStringList(path).get(k));
			            	k++;
			            }
			            int l = i + 1 + k;
			            while (l < j) {
			            	outlines.add(rsclines.get(l));
			            	l++;
			            }
			            // After the loop's i++, reading resumes at the first line after the
			            // bundled list.
			            i = j - 1; 
			        }
                }  
            }
            for (String line: outlines) {     
  	        	outStream.write(line);  
  	        	outStream.newLine();
  	        }
            outStream.close();		
      	  } catch (IOException e1) {
      		  errno = 1;
      	  }
		}
		    // The temp file is swapped in without a reload, only when it was written whole.
		    if (errno == 0) replaceWithYAML(fileName + ".temp", false);
			
     } catch (FileNotFoundException e1) {
      	  errno = 1;
      }
		
	   // Error 1 covers both a read/write failure and a temp file that cannot be opened.
	   if (errno > 0) plugin.getLogger().warning(plugin.getName() + " - Error " + errno + " while save-merging file " + fileName);
		
	}
	
	/**
	 * Rewrites the file with every line passed through getKeyValue, via a ".temp" sibling and
	 * replaceWithYAML without a reload; any exception is only logged.
	 */
	public void checkSyntax() {
		// a partial syntax check for YAML only
		List<String> outLines = new ArrayList<>();
		try {
			InputStream inStr = new FileInputStream(thisFile.getPath());
			BufferedReader inStream = new BufferedReader(new InputStreamReader(inStr,StandardCharsets.UTF_8));
			
			File fout = new File(thisFile.getPath() + ".temp");
			FileOutputStream fos = new FileOutputStream(fout);
        	OutputStreamWriter osw = new OutputStreamWriter(fos,StandardCharsets.UTF_8);
        	BufferedWriter outStream = new BufferedWriter(osw);     
        	
        	String ln = null;
    	    while ((ln = inStream.readLine()) != null) {
    	    	// A leading byte-order mark is dropped so that the first key is not read with it
    	    	// attached.
    	    	ln = ln.length() > 0 && ln.charAt(0) == '\uFEFF' ? ln.substring(1) : ln;
    		    outLines.add(ln);
    	    }
		    inStream.close();
		    for (int i = 0;i < outLines.size(); i++) {
		    	 String outline = getKeyValue(outLines.get(i))[2];
		    	 outStream.write(outline);
		    	 // No newline is written after the last line, so the line count is unchanged.
		    	 if (i < outLines.size() - 1) {
		    	    outStream.newLine();
		    	 }
	        } 
		    outStream.close();
		    replaceWithYAML(fout.getName(), false);
		} catch (Exception e) {
			plugin.getLogger().warning(ChatColor.RED + plugin.getName() + " checkSyntax error for " + fileName);
		}
	}
	
	/**
	 * Returns {key, value, rebuilt line}. A comment comes back unchanged with an empty key and
	 * value. For example, "  name: 'Bob'" in a non-locale file gives key "  name" (indent kept),
	 * value "Bob" and line "  name: Bob".
	 */
	public String[] getKeyValue(String line) {
		String key = "";
		String value = "";
		String newline = "";
		
	    if (line.trim().startsWith("#")) {       	 
	       newline = line;
	    } else {	
		   if (line.trim().startsWith("- ")) {
			// a list element
		       String rawdata = line.substring(line.indexOf("-") + 1).trim();
		       value = line.substring(0, line.indexOf("-")) + "- " + yamlInQuotes(rawdata);
		    } else {
		       if (line.contains(":")) {
		    	  // key pair
			      key = line.split(":")[0];
			   
			      if (line.length() > line.indexOf(":") + 1) {
			         value = yamlInQuotes (line.substring(line.indexOf(":") + 1).trim());
			      }
			   } else {
			      // pre-whitespace and value without colon
				  if (line.length() > 0) {
			         int countnonblanks = line.replaceAll("^\\s+","").length();
			         if (countnonblanks == 0) {
				        value = "";
			         } else {		
						int firstnonblank = line.length() - countnonblanks;
						value = line.substring(0,firstnonblank) + yamlInQuotes(line.substring(firstnonblank).trim());
			         }
				  } else {
				     value = line;
				  }
			   }
		    }
		   if (key != "") {
		      newline = key + ": ";
		   }
		   if (value != "" ) {
			   newline += value;
	       }
	    }
	    String [] parsed ={key, value, newline};
	    return parsed;
	}
	
	/**
	 * The greedy (.*) under DOTALL captures as much as it can, so only the last match of regex is
	 * replaced; $ and \ in replacement keep their regex meaning.
	 */
	public static String replaceLast(String text, String regex, String replacement) {
	    return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
	}
	
	/**
	 * Locale file values, found by the name containing "isplocale_", are always double-quoted;
	 * other values are quoted only when they contain one of the listed punctuation characters.
	 * cleanTicks first strips the old quotes and escapes the text for double quotes.
	 */
	public String yamlInQuotes(String text) {	
		text = cleanTicks(text);
		Pattern regex = Pattern.compile("[-!@#$%&*()'+,:;<=>?\\[\\]_`{|}]");
		
		if (fileName.contains(localeFilePrefix)) {
			// locale files: always put values in quotes
			text = "\"" + text + "\"";
		} else if (regex.matcher(text).find()) {
			// put special characters in quotes
			text = "\"" + text + "\"";
		} 	
		return text;
	} 
	
	/**
	 * Strips one quote character, of either kind, from each end independently, then re-escapes for
	 * a double-quoted scalar. The steps run in this order: unescape \" first, protect existing \\
	 * pairs, double lone backslashes, restore the pairs, escape every ", then collapse ''. For
	 * example, 'it''s' becomes it's, and "a\"b" becomes a"b and then a\"b.
	 */
	public static String cleanTicks(String text) {
		String newtext = text;
		
		if (text.trim().startsWith("\"") || text.trim().startsWith("'")) {
			newtext = newtext.substring(1);
		}
		if (text.trim().endsWith("\"") || text.trim().endsWith("'")) {
			newtext = newtext.substring(0,newtext.length() - 1);
		}
		newtext = newtext.replace("\\\"", "\"");
		newtext = newtext.replace("\\\\", "##~##");
		newtext = newtext.replace("\\", "\\\\");
		newtext = newtext.replace("##~##", "\\\\");
		newtext = newtext.replace("\"", "\\\"");
		newtext = newtext.replace("''", "'");
		return newtext;
	}
}
