/*
 * Downloads a WEPS data package from a CSIP data-handler service into a local directory and
 * unpacks it. The constructor settles on a dataHandler endpoint. If the given URL is a service
 * root, it looks up a WEPS-DataHandler 1.1 entry. doDownload first writes an ".inProgress" version
 * file. It then picks a package by ARS/NRCS mode and build type and lists its files. Each file is
 * fetched with a getPackageFile POST followed by a GET of the returned URL, then unzipped and
 * renamed to decode "%20", "%28" and "%29". Only after every file succeeds is the version file
 * renamed to its final name, which checkLocalDownloadVersion later compares with the server's
 * version.
 */
package usda.weru.bootstrap.boot;

import csip.Client;
import csip.utils.JSONUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import weps.ws.csipInterface.downloader.wepsDownloadDialogIf;

/**
 * One instance holds one CSIP client and one resolved endpoint. versionStr, verFile, bootBuildName
 * and dataVerTypeName are overwritten on each download or version check.
 */
public class CsipDownloadInterface {
	
	/**
	 * The resolved dataHandler endpoint, used for every POST and for the version GET.
	 */
	protected String serverUrl;
	protected String destDirName;
	protected File destDir;
	protected final Client client;
	
	/**
	 * Static and reassigned by every constructor, but always to the logger with the same name, so
	 * all instances log to one place.
	 */
	protected static Logger clientLog;
	
	/**
	 * Walks an unpacked tree. Nested zips are extracted where they lie, and other files are moved
	 * to their decoded names. A directory whose own name is still encoded is then deleted, because
	 * its files have already been moved out.
	 */
	protected class ZipFileVisitor extends SimpleFileVisitor<Path> {
		
		@Override
		public FileVisitResult visitFile(Path current, BasicFileAttributes attrs) throws IOException {
			
			if (current.toString().endsWith(".zip")) {
				unzip(current.toFile());
			} else {
				stripFileName(current.toFile());
			}
			return FileVisitResult.CONTINUE;
		}
		
		@Override
		public FileVisitResult postVisitDirectory(Path current, IOException exc) throws IOException{
			// Rethrows a directory iteration error so the walk stops instead of deleting a partly
			// visited directory.
			if (exc != null)
				throw exc;
			String name = current.getFileName().toString();
			// Files.delete only succeeds on an empty directory. A failure here is logged and the
			// walk continues.
			if (nameNeedsSubstitute(name)) {
				try {
					Files.delete(current);
				}  catch (IOException ex)  {
					clientLog.log(Level.WARNING, new StringBuilder("Could not clean install dir:")
				            .append(current).append(" but install continuing.").toString());
		           clientLog.log(Level.WARNING,
		            "Usual cause of this error is another instance of the WEPS program running concurrently");
				};
			}
			return FileVisitResult.CONTINUE;
		}	
	}
	
	protected final int checkConnectTime = 200;
	/**
	 * Base name only. The real file is "dataHandler." plus this name, with ".inProgress" appended
	 * while a download runs.
	 */
	protected final String csipVerFileName;
	protected File verFile;
	protected String versionStr;
	protected String workingDirName;
	protected boolean isNRCSmode;
	protected String CsipUrlProtocol;
	protected String bootBuildName;
	/**
	 * One of "Daily", "Prerel" or "Release". parsePackagesRes matches it as a substring of package
	 * names.
	 */
	protected String dataVerTypeName;
	
	protected String wepsWsDataDirName;
	protected String wepsWsDataBaseDirName;
	
	/**
	 * An archive whose file name starts with one of these is downloaded, but unzip returns without
	 * extracting it.
	 */
	protected String ZipNamePrefixesToSkip[] = {"CRLMOD4"};
	
	/**
	 * endPoint may be a full dataHandler URL or a service root. An IOException is thrown when no
	 * matching dataHandler can be found from the root.
	 */
	public CsipDownloadInterface(String endPoint, String destDirName, String DataDirName, String DataBaseDirName) throws IOException {
		
		this.destDirName = destDirName;
		this.destDir = new File (destDirName);
		wepsWsDataDirName = DataDirName;
		wepsWsDataBaseDirName = DataBaseDirName;
		
		clientLog = Logger.getLogger("CsipDownLoader");
		client = new Client(clientLog);
		csipVerFileName = "csip-weps-data-version.txt";
		verFile = null;
		versionStr = null;
		workingDirName = null;
		// Captures the protocol the caller used, so that URLs reported by the service can be
		// rewritten to that same protocol.
		CsipUrlProtocol = WepsCsipUtil.getUrlProtocol(endPoint);
		
		
		if (endPoint.contains("d/dataHandler") == false)  {
			// This is likely one of the base URLs; look up the dataHandler endpoint
			// from the service root
			String newEndpoint = "";
			
			try {
				// The root is expected to return a JSON array of descriptors with name, version
				// and service_url. The first WEPS-DataHandler entry whose version starts with
				// "1.1" wins.
				JSONArray resJson =  new JSONArray(client.doGET(endPoint));
				for (int i=0; i<resJson.length(); i++ ) {
					JSONObject resObj = resJson.getJSONObject(i);
					if (resObj.getString("name").startsWith("WEPS-DataHandler")) 
					{
						if (resObj.getString("version").startsWith("1.1") ) {
							newEndpoint = resObj.getString("service_url");
							break;
						}
					}
				}
			} catch (Exception ex)   {
				clientLog.log(Level.SEVERE,
						new StringBuilder(" CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:").append(endPoint).toString(), ex);
			}
			if (newEndpoint.length() < 1)  {
				throw new IOException(
						new StringBuilder("CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:").append(endPoint).toString());
			}
			newEndpoint = newEndpoint.replace("//d", "/d");
			endPoint = newEndpoint;
			if ( CsipUrlProtocol != null)  {
				endPoint = new StringBuilder(CsipUrlProtocol ).append(WepsCsipUtil.stripUrlProtocol(endPoint)).toString();
			}
		} 
			
		
		this.serverUrl = endPoint;
		isNRCSmode = false;
		
	}
	
	/**
	 * One-way switch. It must be called before doDownload to select NRCS packages instead of ARS
	 * ones.
	 */
	public void setNRCSMode() {
		isNRCSmode = true;
	}
	
	public String getVersionStr()  {
		return versionStr;
	}
	
	public void doDownload(wepsDownloadDialogIf dlgIf) throws Exception  {
		doDownload(dlgIf, null, null);
	}
	
	public void doDownload() throws Exception  {
		doDownload(null, null, null);
	}
	
	/**
	 * The dialog and buildName may be null. jta is not read. Any failure is logged and rethrown,
	 * which leaves the ".inProgress" file unrenamed.
	 */
	public void doDownload(wepsDownloadDialogIf dlgIf, JTextArea jta, String buildName) throws Exception {
		String[] names = new String[1];
		this.bootBuildName = "ARS_daily";
		this.dataVerTypeName = "Daily";
		
		// "_pre_release" is tested before "_release" because it also contains "_release". For
		// example, "NRCS_pre_release" gives Prerel, while an unrecognized name falls back to
		// ARS_daily/Daily.
		if (buildName != null)  {
			this.bootBuildName = buildName;
			if (buildName.contains("_daily")) {
				this.dataVerTypeName = "Daily";
			} else if (buildName.contains("_pre_release")) { 
				this.dataVerTypeName = "Prerel";
			} else if (buildName.contains("_release")) { 
				this.dataVerTypeName = "Release";
			} else  {
				this.bootBuildName = "ARS_daily";
				this.dataVerTypeName = "Daily";
			}
		}
		
		try {
			// Written first so that a download that is cut off never looks current to
			// checkLocalDownloadVersion.
			putTempLocalDownloadVersionFile();
			
			if (dlgIf != null) {
				dlgIf.setProgress(0);
				dlgIf.setProgressIndeterminate(false);
			//  Hard codes for the different download types...
				if (this.serverUrl.contains("dataHandler/1.0") == false ) {
					String testFileName = "revision.txt";
					dlgIf.startSpeedTimer();
					int iterate  = 4;
					for (int i=0; i<iterate; i++){
						downloadFile(destDir, testFileName, "", "ARSDailyID");
					}
					File testFile = new File(destDir, testFileName);
					dlgIf.stopSpeedTimer(testFile.length() * iterate);
				} else  {
					dlgIf.startSpeedTimer();
					downloadFile(destDir, "tables/tables.zip", "tables", "ARSDailyID");
					File testFile = new File(destDir, "tables/tables.zip");
					dlgIf.stopSpeedTimer(testFile.length());
					FileUtils.deleteDirectory(testFile.getParentFile());
				}
			}
			
			//get the 'resource ID' for the current data package
			JSONObject serviceParms = loadParmsForPackagesCmd();
			// Picks the package resource ID that the listing and every file request below use.
			JSONObject serviceResult = client.doPOST(serverUrl, serviceParms, new File[0]);
			JSONObject packageObj = parsePackagesRes(serviceResult);
			String packageId = packageObj.getString("resourceID");
			String packageName = packageObj.getString("packageName");
				
			//Get the file list for the data package
			serviceParms = loadParmsForListPackageFiles(packageId);
			serviceResult = client.doPOST(serverUrl, serviceParms, new File[0]);
			// result[0].value holds one object per file, whose "value" is the file's relative
			// path.
			JSONArray resultSubset = 
					serviceResult.getJSONArray("result").getJSONObject(0).getJSONArray("value");
				
			//Now parse the list to create download filenames...
			String[][] packageInfo = parsePackageNames(resultSubset);
				
			if (dlgIf != null) {
				dlgIf.setProgressMax(packageInfo.length);
				dlgIf.appendMsgTxt("Downloading " + packageInfo.length + " data packages\n");
				dlgIf.appendMsgTxt("Destination: " + destDirName + "\n");
			}
			
			String typeStr = isNRCSmode ? "NRCS" : "ARS";
			String archiveFileName = typeStr + dataVerTypeName  + ".zip";
			
			for (int i=0; i< packageInfo.length; i++){
				if (dlgIf != null) dlgIf.setProgress(i+1);
				// Files whose path has no parent directory leave column 0 empty and are not
				// downloaded.
				if (packageInfo[i][0].length() == 0) continue;
				
				String csipPackageName = packageInfo[i][0];
				// Clean up previous in case one of the zip files is being skipped this time...
				File currentDownloadDir = new File(destDir, csipPackageName);
				
				try  {
		           // Clears the package directory first so no files remain from an earlier run.
		           FileUtils.deleteDirectory(currentDownloadDir);	
		        } catch (IOException ex)
		        {
		           clientLog.log(Level.WARNING, new StringBuilder("Could not clean install dir:")
		            .append(currentDownloadDir).append(" but install continuing.").toString());
		           clientLog.log(Level.WARNING,
		            "Usual cause of this error is another instance of the WEPS program running concurrently");
		        	
		        }
		        
				// The file lands at destDir plus its full relative path, because downloadFile
				// resolves fileName against destDir.
				File packageFile = new File(destDir.getPath(), packageInfo[i][2]);
				System.out.println("Downloading for package:" + packageInfo[i][1]);
				Boot.updateBootDialog("Downloading package: "  + packageInfo[i][1] + "...\n" );
				
				if (dlgIf != null)  dlgIf.appendMsgTxt("Downloading for package:" + packageInfo[i][1] + "\n");
				names[0] = packageInfo[i][2];
				
				downloadPackage(destDir, names, csipPackageName, packageId, dlgIf);
				if (packageFile.getName().endsWith(".zip")) {
					System.out.println("unpacking:" + packageFile.getPath());
					Boot.updateBootDialog("Unpacking package: "  + packageFile.getName() + "...\n" );
					if (dlgIf != null)  dlgIf.appendMsgTxt("Unpacking zip file:" + packageFile.getPath() + "\n");
					// Extracts beside the archive and deletes it. It then walks that directory to
					// extract nested zips and decode encoded names.
					unzip(packageFile);
					packageFile.delete();
					stripAfterUnzip(packageFile.getParentFile());
				} else {
					stripFileName(packageFile);
				}
			}
		
			// Reached only when every package succeeded. It promotes the ".inProgress" file to the
			// final version file.
			putFinalLocalDownloadVersionFile();
			
			if (dlgIf != null) {
				dlgIf.setProgressComplete();
			}
			
			Boot.setUnpacked(true);
			
			
			createLibDir();
			
		} catch (Exception ex) {
			clientLog.log(Level.SEVERE, "Error in doDownload", ex);
			throw ex;
		}
	}

	/**
	 * For example, "/opt/data/" gives "/opt/data//lib", which is collapsed to "/opt/data/lib".
	 * Nothing is done when the directory already exists.
	 */
	private void createLibDir() {
		
		String libDirName = wepsWsDataDirName + "/lib";
		libDirName = libDirName.replaceAll("//", "/"); // collapse doubled slashes
		System.err.println("libDirName: " + libDirName);
		File libDir = new File(libDirName);
		if (libDir.exists()) return;
		
		System.out.println("Making the lib directory");
		libDir.mkdirs();
		
	}
	
	/**
	 * Builds a CSIP request with empty metainfo and name/value parameters that ask for one file of
	 * a package. The response carries a download URL, not the file content.
	 */
	protected JSONObject loadParmsForGetFileCmd(String fileName, String packageId)
	      throws JSONException
	  {
	    JSONArray jsonParmsArr = 
	      new JSONArray().put(new JSONObject().put("name", "dataRequest").put("value", "getPackageFile"));
	    jsonParmsArr.put(new JSONObject().put("name", "packageId").put("value", packageId));  
	    jsonParmsArr.put(new JSONObject().put("name", "fileName").put("value", fileName));
	    
	    JSONObject modelParms = 
	      new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);
	    
	    
	    return modelParms;
	  }
	
	/**
	 * Request listing every package. parsePackagesRes chooses from the reply.
	 */
	protected JSONObject loadParmsForPackagesCmd()
		      throws JSONException
		  {
		    JSONArray jsonParmsArr = 
		      new JSONArray().put(new JSONObject().put("name", "dataRequest").put("value", "listAllPackages"));
		    
		    
		    JSONObject modelParms = 
		      new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);
		    
		    
		    return modelParms;
		  }
	
	/**
	 * Request listing the relative paths of the files in one package.
	 */
	protected JSONObject loadParmsForListPackageFiles(String packageId)
		      throws JSONException
		  {
		    JSONArray jsonParmsArr = 
		      new JSONArray().put(new JSONObject().put("name", "dataRequest").put("value", "listPackageFiles"))
		      				.put(new JSONObject().put("name", "packageId").put("value", packageId));
		    
		    
		    JSONObject modelParms = 
		      new JSONObject().put("metainfo", new JSONObject()).put("parameter", jsonParmsArr);
		    
		    
		    return modelParms;
		  }
	
	
	
	/**
	 * Returns the first package whose name contains both dataVerTypeName and "ARS" or "NRCS".
	 * dataVerTypeName must already have been set by doDownload.
	 */
	protected JSONObject parsePackagesRes(JSONObject serviceResult)
	      throws JSONException
	  {
		String srchStr = isNRCSmode ? "NRCS" : "ARS";
	    JSONArray resultSubset = 
	      serviceResult.getJSONArray("result").getJSONObject(0).getJSONArray("value");
	    
	    for (int idx =0; idx < resultSubset.length(); ++idx) {
	    	JSONObject packageObj = resultSubset.getJSONObject(idx);
	    	String packageName = packageObj.getString("packageName");
	    	if (packageName.contains(dataVerTypeName)) {
	    		if (packageName.contains(srchStr)) {
	    			return packageObj;
	    		}
	    	}
	    }
	    // doDownload logs and rethrows this, so nothing is downloaded and the version file stays
	    // ".inProgress".
	    throw new JSONException("No matching package found to download");
	  }
	
	/**
	 * Each row is {parent directory name, file name, full path}. For example, "data/soil/f.zip"
	 * gives {"soil","f.zip","data/soil/f.zip"}, and "readme.txt" gives
	 * {"","readme.txt","readme.txt"}.
	 */
	protected String[][] parsePackageNames(JSONArray serviceResult)
		      throws JSONException
		  {
		    List<String[]> result = new ArrayList<>();
		    
		    for (int idx =0; idx < serviceResult.length(); ++idx) {
		    	JSONObject tObj = serviceResult.getJSONObject(idx);
		    	String[] tStrArr = new String[3];
		    	//create a name that has the parent directory
		    	String fileName = tObj.getString("value");
		    	File file = new File(fileName);
		    	String parentFileName = file.getParent();
		    	
		    	parentFileName = parentFileName == null ? "" : new File(parentFileName).getName();
		    	tStrArr[0] =  parentFileName;
		    	tStrArr[1] = file.getName();
		    	tStrArr[2] = fileName;
		    	
		    	result.add(tStrArr);
		    }
		    
		    String[][] ret = new String[0][0];
		    
		    return result.toArray(ret);
		    
		  }
	

	  
	  /**
	   * Downloads the names one at a time and reports each file's size to the dialog's speed
	   * timer. It aborts with an Exception after the current file if the thread was interrupted.
	   * Thread.interrupted also clears that flag.
	   */
	  public void downloadPackage(File destDirBase, String[] fileNames, String packageName, String packageId,  
			  			wepsDownloadDialogIf dlgIf) throws Exception  {
		  
		  try {
			  int remaining = fileNames.length;
			  for (String fileName : fileNames) {
				  if (dlgIf != null)
					  dlgIf.startSpeedTimer();

				  downloadFile(destDirBase, fileName, packageName, packageId);
				  if (dlgIf != null) {
					  long fsize = new File(destDirBase, fileName).length();
					  dlgIf.stopSpeedTimer(fsize);
				  }
				  // The count is printed before decrementing when it is a multiple of 200, and a
				  // dot after decrementing when it is a multiple of 10. With one file: 1 is not
				  // printed, then 0 prints a dot.
				  if (remaining % 200 == 0) System.out.printf("\n %d files remaining ", remaining);
				  remaining--;
				  if (remaining % 10 == 0) System.out.print(".");
				  if (Thread.interrupted()) {
					  System.err.println("Interrupt found in doDownload");
					  throw new Exception("downloadPackage: Interrupt found in doDownload");
				  }

			  }
			  System.out.println("");
		  } catch (Exception ex) {
			  clientLog.log(Level.SEVERE, "Server download call failed", ex);
			  throw ex;
		  }		  
	  }
	  
	  /**
	   * Two steps: a POST names the file, then getCsipDownloadResults GETs the URL the service
	   * returns. packageName is not used here.
	   */
	  protected void downloadFile(File destDirBase, String fileName, String packageName, String packageId) throws Exception {
			
		  JSONObject serviceParms = loadParmsForGetFileCmd(fileName, packageId);
		  JSONObject serviceResult = client.doPOST(serverUrl, serviceParms, new File[0]);
		  
		  getCsipDownloadResults(serviceResult, destDirBase,  client, fileName);
	  }

	 /**
	  * Each result entry's value must be a URL. Only URLs starting with "http", containing "/q/"
	  * and ending with the entry's key are fetched, and each is written to the same fileName under
	  * resultFolder.
	  */
	 protected  void getCsipDownloadResults(JSONObject resp, File resultFolder, Client client, String fileName) throws Exception {
	    JSONArray arr = resp.getJSONArray("result");
	    
	    Map<String, JSONObject> rmap = JSONUtils.preprocess(arr);
	    for (String key : rmap.keySet()) {
	      JSONObject val = rmap.get(key);
	      String url = val.getString("value");
	      if (url == null) {
	        throw new Exception("Expecting file in result: " + key);
	      }
			
	      if ((!url.startsWith("http")) || (!url.contains("/q/")) || (!url.endsWith(key))) {
	        continue;
	      }
	        
	      if (!resultFolder.exists()) resultFolder.mkdirs();
	      
	      // Applies the protocol the caller used, as in the constructor.
	      if ( CsipUrlProtocol != null)  {
				url = new StringBuilder(CsipUrlProtocol ).append(WepsCsipUtil.stripUrlProtocol(url)).toString();
			}
	      
	      File outFile = new File(resultFolder, fileName);
	      client.doGET(url, outFile);
	      if (!outFile.exists()) {
	        throw new Exception("Missing output file: " + key);
	      }
	        
	    }
	      
	  }
	  
	 /**
	  * Walks the whole given directory, so files from earlier packages in that directory are
	  * visited again. Errors are logged and rethrown.
	  */
	 protected void stripAfterUnzip(File file) throws Exception {
		 try {
			 
			 Files.walkFileTree(file.toPath(), new ZipFileVisitor());
				
		 } catch (IOException ex) {
			 clientLog.log(Level.SEVERE, "Error in stripAfterUnzip", ex);
			 throw ex;
		 }
	 }
	 
	 /**
	  * The whole path is tested, so an encoded ancestor directory also triggers a move. For
	  * example, "d/My%20Data/a%28b%29.txt" moves to "d/My Data/a(b).txt", creating parents and
	  * replacing any existing file.
	  */
	 protected void stripFileName(File file) throws IOException  {
			String name = file.getPath();
			
			if (nameNeedsSubstitute(name)) {
				name = unSubstituteNameStr(name);
				File parent = new File(name).getParentFile();
				if (!parent.exists()) parent.mkdirs();
				try {
					Files.move(file.toPath(), new File(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ex) {
					clientLog.log(Level.SEVERE, new StringBuilder("Renaming FAILED: from:").
							append(file.getPath()).append(" to:").append(name).toString(), ex);
					throw ex;
				}
			}
		}
		 
		 protected boolean nameNeedsSubstitute(String name)  {
			 // True if the name contains any of the three encoded sequences.
			 return (name.contains("%20") | name.contains("%28") | name.contains("%29"));
		 }
		 
	 /**
	  * Decodes only these three sequences. Any other percent sequence stays as it is.
	  */
	 protected String unSubstituteNameStr(String name) {

			if (name.contains("%20")) {
				name = name.replace("%20", " ");
			}

			if (name.contains("%28")) {
				name = name.replace("%28", "(");
			}

			if (name.contains("%29")) {
				name = name.replace("%29", ")");
			}

			return name;

		}
	  
	 /**
	  * Returns true only if the final version file exists and its first line contains "CSIP
	  * DataHandler: v " plus the server's version. Any error, including an empty file whose
	  * readLine gives null, is logged and returns false.
	  */
	 public boolean checkLocalDownloadVersion() {
		 
		 boolean ret = false;
		 JSONObject resJson = new JSONObject();
		
		 try {
			String res= client.doGET(serverUrl);
			resJson = new JSONObject(res);
			versionStr = resJson.getJSONObject("metainfo").getString("version");
			// 13 is the label's length. If the label is absent, indexOf gives -1 and the substring
			// starts at index 12.
			versionStr = versionStr.substring(versionStr.indexOf("data version:")+13); // skip past the "data version:" label
			workingDirName = "dataHandler";
			verFile = new File(new StringBuilder(this.destDirName).append("/").
	 			append(workingDirName).toString(), new StringBuilder(workingDirName).append(".").append(csipVerFileName).toString());
			if  (verFile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(verFile));
				String existingVer = reader.readLine();
				reader.close();
				if (existingVer.contains(new StringBuilder("CSIP DataHandler: v ").append(versionStr).toString())) {
					ret = true;
					System.out.printf("Directory %s is update with the server (%s)\n", workingDirName, serverUrl);
					System.out.printf(" version string: (%s)\n", versionStr);
				}
			}
		} catch (Exception ex)   
		 {
			 clientLog.log(Level.SEVERE, "checkLocalDownloadVersion error", ex);
		 }
		
		return ret;
	}
	 
	/**
	 * Writes the server version as one line to
	 * destDir/dataHandler/dataHandler.csip-weps-data-version.txt.inProgress. Failures are only
	 * logged, so the download still proceeds.
	 */
	protected void putTempLocalDownloadVersionFile() {
		JSONObject resJson = new JSONObject();
		
		try {
		String res= client.doGET(serverUrl);
		resJson = new JSONObject(res);
		versionStr = resJson.getJSONObject("metainfo").getString("version");
		versionStr = versionStr.substring(versionStr.indexOf("data version:")+13); // skip past the "data version:" label
		workingDirName = "dataHandler";
		verFile = new File(new StringBuilder(this.destDirName).append("/").
				append(workingDirName).toString(), 
				new StringBuilder(workingDirName).append(".").append(csipVerFileName).append(".inProgress").toString());
		
		File parent = verFile.getParentFile();
		
		parent.mkdirs();
		verFile.createNewFile();
		BufferedWriter writer = new BufferedWriter(new FileWriter(verFile));
		
		writer.write(new StringBuilder("CSIP DataHandler: v ").append(versionStr).append("\n").toString());
		writer.flush();
		writer.close();

		} catch (Exception ex)   
		{
			clientLog.log(Level.SEVERE, "putTempLocalDownloadVersionFile error", ex);
		}
		
	}
	
	/**
	 * Renames the ".inProgress" file over any earlier version file. If the temporary file is
	 * missing, the error is only logged.
	 */
	protected void putFinalLocalDownloadVersionFile()  {
		
		try  {
			
			workingDirName = "dataHandler";
			verFile = new File(new StringBuilder(this.destDirName).append("/").
				 append(workingDirName).toString(), 
				 new StringBuilder(workingDirName).append(".").append(csipVerFileName).toString());
						
			Files.move((new File(verFile.getParentFile(), 
					new StringBuilder(verFile.getName()).append(".inProgress").toString())).toPath(), 
	 				verFile.toPath(),
				    StandardCopyOption.REPLACE_EXISTING  );
			
		} catch (Exception ex)  {
			clientLog.log(Level.SEVERE, "putFinalLocalDownloadVersionFile error", ex);
		}
	}
	
	  /**
	   * Copy buffer size in bytes for unzip.
	   */
	  private static final int BUFF = 8192;

	 /**
	  * Extracts into the archive's own directory.
	  */
	 public File unzip(File zip)
	        throws IOException
	    {
	        return unzip(zip, zip.getParentFile());
	    }

	/**
	 * Both paths return dir. A skipped archive returns it without extracting anything. An entry
	 * whose canonical path resolves outside dir, such as "../x", aborts with an IOException. Entry
	 * times are kept when known, since getTime gives -1 when unknown.
	 */
	public File unzip(File zip, File dir)
	        throws IOException
	    {
	        if (validateUnzip(zip, dir)) {
	        	byte[] buffer = new byte[BUFF];
		        try (ZipFile archive = new ZipFile(zip)) {
		            String dirPath = dir.getCanonicalPath();
		            for(Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
		                ZipEntry entry = e.nextElement();
		                File file = new File(dir, entry.getName());
		                String filePath = file.getCanonicalPath();
		                if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
		                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
		                }
		                if(entry.isDirectory()) {
		                    file.mkdirs();
		                } else {
		                    if (!file.getParentFile().exists()) {
		                        file.getParentFile().mkdirs();
		                    }
		                    try (InputStream in = archive.getInputStream(entry);
		                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
		                        int read;
		                        while((read = in.read(buffer)) != -1) {
		                            out.write(buffer, 0, read);
		                        }
		                    }
		                    if(entry.getTime() != -1) {
		                        file.setLastModified(entry.getTime());
		                    }
		                }
		            }
		        }
		        return dir;
	        }
	        return dir;
	        

	    }
	/**
	 * Decides only from the archive's file name. For example, "CRLMOD4_a.zip" is logged at INFO
	 * and gives false.
	 */
	protected boolean validateUnzip(File zip, File dir) {
		String zipFileName = zip.getName();
		for (String prefix: ZipNamePrefixesToSkip)  {
			if (zipFileName.startsWith(prefix)) {
				clientLog.log(Level.INFO, new StringBuilder("Skipping unzip for:").append(zipFileName).toString());
				return false;
			}
		}
		
		return true;
	}
}
//end CsipDownloadInterface
