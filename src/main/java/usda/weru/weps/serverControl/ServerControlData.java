package usda.weru.weps.serverControl;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.StringTokenizer;

import usda.weru.util.ConfigData;

public final class ServerControlData {
	
	public static final String cdKeyInterpBase = "CD-SC-windgen-interpolate";
	
	public static final String cdKeyInterpPrepareDataBase = "CD-SC-windgen-interpolate-prepareData";
	
	public static final String cdKeyInterpGendataBase = cdKeyInterpBase + "-genData";
	
	public static final String cdKeyWindgenBase = "CD-SC-windgen";
	
	public static final String cdKeyCligenBase = "CD-SC-cligen";
	
	public static final String cdKeyWepsBase = "CD-SC-weps";

	public static final String cdKeySciCombinedBase = "CD-SC-csipCombined";

	public static final String cdKeyDataHandlerBase = "CD-SC-dataHandler";

	public static final String cdKeyAddExec = "-execOnServer";
	
	public static final String cdKeyAddEndpoint = "-endpoint";
	
	public static final String cdKeyAddLocalJetty = "-runLocalJetty";
	
	public static final String cdKeyAddExeFileRef = "-exeFileRef";
	
	public static final String cdKeyAddJnlpUrlRef = "-jnlpUrlRef";
	
	public static final String cdKeyAddExeFilename = "-exeFilename";
	
	public static final String cdKeyAddInFiles = "-inFiles";
	
	public static final String cdKeyAddOutFiles = "-outFiles";
	
	public static final String cdKeyAddIfInterp = "-ifInterp";

	public static final String cdKeyAddInvocationBase = "-InvocationUrlBase";
	
	public static final String cdKeyAddInvocationBaseInstall = "-InvocationUrlBaseInstall";
	
	public static final String cdKeyAddInstallerEndpoint = "-InstallerEndpoint";

	public static final String cdKeyWebStartBase = "CD-WS";

	public static final String cdKeyAddUpdateFreq = "-UpdateFreq";
	
	public static final String cdKeyAddUpdateLast = "-UpdateLast";

	public static final String cdKeyAddDownloadTimeAct = "-DownloadTimeActual";

	public static final String cdKeyAddDownloadTimeAvg = "-DownloadSpeedActualAverage";

	public static final String cdKeyAddDownloadSpeedThreshCaution = "-DownloadSpeedThreshCaution";

	public static final String cdKeyAddDownloadSpeedThreshWarn = "-DownloadSpeedThreshWarning";
	
	public enum cdKeyIdx { Interpolate, InterpolatePrepareData, InterpolateGenData, Windgen, Cligen, Weps }
	
	private final String cdKeyCloudProgressLen = "CD-SC-cloudProgressLen";
	
	public final EnumMap<cdKeyIdx, String> cdKeyMap;
	
	private final ConfigData configData = ConfigData.getDefault();
	
	private boolean interpolateMode = false;
	
	
	/**
	 * @param data for WEPS Data Handler Service.
	 * @return always true
	 */
	public static boolean dataExecLocalSet( ConfigData data ) {
		// Ignores its argument and the configuration; callers always get true.
		boolean ret = true;
		
		return ret ;
	}
	
	
	/**
	 * @param data for a CSIP Science 
	 * @return true only if there is any configuration data to be executed locally
	 */
	public static boolean anyCsipSciExecLocalSet( ConfigData data ) {
		// Each check can only turn the result on, so the order does not matter; true means at
		// least one service runs on localhost.
		boolean ret = false;
		ret = checkLocalExecSet(data, cdKeyInterpBase, ret);
		ret = checkLocalExecSet(data, cdKeyInterpPrepareDataBase, ret);
		ret = checkLocalExecSet(data, cdKeyInterpGendataBase, ret);
		ret = checkLocalExecSet(data, cdKeyWindgenBase, ret);
		
		ret = checkLocalExecSet(data, cdKeyCligenBase, ret);
		ret = checkLocalExecSet(data, cdKeyWepsBase, ret);
		
		return ret ;
	}

	/**
	 * @param data for all CSIP Data Handling 
	 * @return true only if there is any configuration data to be executed locally
	 */
	public static boolean anyCsipDataExecLocalSet( ConfigData data ) {
		boolean ret = false;
		ret = checkLocalExecSet(data, cdKeyDataHandlerBase, ret);
		
		return ret ;
	}

	/**
	 * @param data data to examine
	 * @param keyBase string of key base
	 * @param ret value for if we need to update the configured status
	 * @return the new configured status of the execution, positive when anything for it is on the local machine
	 */
	private static boolean checkLocalExecSet(ConfigData data, String keyBase, boolean ret) {
		// An exec flag of exactly "1" with no endpoint key throws a NullPointerException from
		// contains.
		String tStr = data.getData(keyBase + cdKeyAddExec);
		if ( tStr != null && tStr.contentEquals("1")
				&& data.getData(keyBase + cdKeyAddEndpoint).contains("localhost") ) {
			ret = true;
		}
		return ret;
	}

	/** 
	 * Construct the ServerControlData object map with the initial information
	 */
	public ServerControlData() {
		cdKeyMap = new EnumMap<cdKeyIdx, String>(cdKeyIdx.class);
		cdKeyMap.put(cdKeyIdx.Interpolate, cdKeyInterpBase);
		cdKeyMap.put(cdKeyIdx.InterpolatePrepareData, cdKeyInterpPrepareDataBase);
		cdKeyMap.put(cdKeyIdx.InterpolateGenData, cdKeyInterpGendataBase);
		cdKeyMap.put(cdKeyIdx.Windgen, cdKeyWindgenBase);
		cdKeyMap.put(cdKeyIdx.Cligen, cdKeyCligenBase);
		cdKeyMap.put(cdKeyIdx.Weps, cdKeyWepsBase);
		
		// Must run after the map is filled, since init reads the base keys from it.
		init();
	}
	
	/*
	 * Setup internal config data. ToDo: protect from null config pointer here.
	 */
	public void init() {
		updateFileName(cdKeyMap.get(cdKeyIdx.Interpolate));
		updateFileName(cdKeyMap.get(cdKeyIdx.InterpolatePrepareData));
		updateFileName(cdKeyMap.get(cdKeyIdx.InterpolateGenData));
		updateFileName(cdKeyMap.get(cdKeyIdx.Windgen));
		updateFileName(cdKeyMap.get(cdKeyIdx.Cligen));
		updateFileName(cdKeyMap.get(cdKeyIdx.Weps));
	}
	
	public void setInterpolateMode() {
		interpolateMode = true;
	}
	
	/* 
	 * Update the file name 
	 */
	private void updateFileName( String cdKey ) {
		// Two-step lookup: the exe reference key names another config key that holds the path.
		// Only the last path element is stored, for example "bin/windgen.exe" becomes
		// "windgen.exe".
		String tStr = configData.getData(cdKey + cdKeyAddExeFileRef);
		if ( tStr != null ) {
			String fName = configData.getData(tStr);
			if ( fName != null ){
				Path srcPath = Paths.get(fName);
				tStr = srcPath.getFileName().toString();
				if ( tStr != null ) {
					configData.setData(cdKey + cdKeyAddExeFilename, tStr);
				}
			}
		}
	}

	/** 
	 * Find the appropriate set of config data via the application given. 
	 * If the exec setting contains "1", execute it on the server.
	 * @param exeRef the executable path String to the data needed to execute on the WPS.
	 * @return true if it should execute on the server.
	 */
	public boolean chkExecOnServerSet( String exeRef ) {
		// Uses contains, so any value holding a 1, such as "10", counts as set; throws if no base
		// matches the exe.
		return configData.getData(findCdBaseFromExe(exeRef) + cdKeyAddExec).contains("1");
	}
	
	/** 
	 * Find the correct input file list for the given exeRef.
	 * @param exeRef the exe file name string which is part of the ConfigData keys
	 * @return list of input files to the WPS exe
	 */
	public String[] getInputFiles(String exeRef) {
		String[] retList = null;
		String cdBase = findCdBaseFromExe(exeRef);
		// We are in an Input Interpolator Run Series
		if ( interpolateMode && configData.getData(cdBase + cdKeyAddIfInterp + cdKeyAddInFiles) != null ) {
			retList = getFiles(cdBase + cdKeyAddIfInterp + cdKeyAddInFiles);
		} else {
			retList = getFiles(cdBase + cdKeyAddInFiles);
		}
		
		return retList;
	}

	/** 
	 * Find the correct output file list for the given exeRef.
	 * @param exeRef the exe file name string which is part of the ConfigData keys
	 * @return list of output files to the WPS exe
	 */
	public String[] getOutputFiles(String exeRef) {
		String[] retList = null;
		String cdBase = findCdBaseFromExe(exeRef);
		// We are in an Input Interpolator Run Series
		if ( interpolateMode && configData.getData(cdBase + cdKeyAddIfInterp + cdKeyAddOutFiles) != null ) {
			retList = getFiles(cdBase + cdKeyAddIfInterp + cdKeyAddOutFiles);
		} else {
			retList = getFiles(cdBase + cdKeyAddOutFiles);
		}
		return retList;
	}
	
	public String getEndpoint(String exeRef) {
		return configData.getData(findCdBaseFromExe(exeRef) + cdKeyAddEndpoint);
	}
	
	public String findCdBaseFromExe(String exeRef) {
		String retKey = null;
		String tStr = makeExeKey(exeRef);
		// Values come out in enum order, and the first base whose filename contains the key wins;
		// a short key like "weps" can match a longer filename. Returns null when nothing matches,
		// and a base without a filename key throws.
		for (String keyStr : cdKeyMap.values()) {
			if (configData.getData(keyStr + cdKeyAddExeFilename).contains( tStr ) ) {
				retKey = keyStr;
				break;
			}
		}
		return retKey;
	}
	
	private String makeExeKey(String exeRef) {
		// Quotes become spaces and are then trimmed, so a quoted path such as
		// "\"C:/x/cligen.exe\"" reduces to cligen.exe.
		String tStr = exeRef.replace('\"', ' ');
		tStr = tStr.trim();
		Path tPath = Paths.get(tStr);
		tStr = tPath.getFileName().toString();
		return tStr;
	}
	
	/**
	 * @param sdKey config data key where files data is stored
	 * @return array of files for the key
	 */
	private String[] getFiles(String sdKey) {
		String [] t=null;
		ArrayList<String> retFiles = new ArrayList<String>();
		String filesStr = configData.getData(sdKey);
		// Space, colon, comma, semicolon and newline all separate names, so a path with a drive
		// colon or spaces is split; empty tokens are dropped.
		StringTokenizer st = new StringTokenizer(filesStr, " :,;\n");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();	
			retFiles.add(token);
		}
		t = retFiles.toArray(new String[0]);		
		return t;
	}
	
	/**
	 * The mods for Interpolate run is used for runs where there is no input files list. 
	 * @param exeData must be the core portion of the executable name
	 * @param inFiles array of files that must be interpolated
	 */
	public void modifyForInterpolate( String  exeData, String [] inFiles ) {
		// change the input Files config data to the interpolation input files
		//  of the form: inf1,inf2,inf3,
		String tStr = "";
		for ( String file : inFiles ) {
			// Leaves a trailing comma, for example "a,b,"; getFiles ignores it.
			tStr += file + ",";
		}
		
		configData.setData(findCdBaseFromExe(exeData) + cdKeyAddInFiles, tStr);
	}
	
	/** 
	 * Get the int number of lines to display for progress. 
	 * @return full or partial progress
	 */
	public int getProgressLen() {
		// Throws NumberFormatException if the key is missing or not an integer.
		return Integer.valueOf( configData.getData(cdKeyCloudProgressLen ));
	}
}
