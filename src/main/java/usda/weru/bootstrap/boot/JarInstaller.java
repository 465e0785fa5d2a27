/*
 * Downloads a list of jar files from a base URL into a local library directory. The constructor
 * creates the directory if it is missing and fills in a built-in list of relative jar paths. The
 * three-argument constructor then replaces that list with the lines of a list file. install()
 * turns each entry into a URL by appending it to the codebase, reports progress through Boot's
 * dialog, and copies each URL to disk through installJar, which names the output file after the
 * last path segment of the URL. A failed download is printed to stderr and does not stop the
 * downloads that follow it.
 */
package usda.weru.bootstrap.boot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Connects to a given URL, downloads all jars required
 */
public class JarInstaller {
    /**
     * List file read by the three-argument constructor; stays null when the two-argument
     * constructor is used.
     */
    private File jarList;
    private String codebase;
    /**
     * Directory that installJar writes into; its "/lib" part is stripped for the main GUI jar.
     */
    private String libDir;
    /**
     * Total shown as the denominator in the progress text; each setLibList resets it to the size
     * of libs.
     */
    private int numLibs;
    
    /**
     * Relative jar paths, downloaded in this order.
     */
    ArrayList<String> libs;
    
    /**
     * Constructor extracting the path strings
     * @param codebase
     * @param libDir 
     */
    public JarInstaller(String codebase, String libDir){
        libs = new ArrayList<>();
        this.codebase = codebase;
        this.libDir = libDir;
        
        System.out.println("Codebase: " + codebase);
        
        // Creates the directory and any missing parents, so that the FileOutputStream in
        // installJar has somewhere to write.
        File libDirectory = new File(libDir);
        
        if(!libDirectory.exists()){
            System.err.println("Making the lib directory");
            libDirectory.mkdirs();
        }
        
        // Fills the built-in list; the three-argument constructor overwrites it straight after.
        setLibList();
    }
    
    /**
     * Constructor extracting the path strings
     * @param codebase
     * @param jarList
     * @param libDir 
     */
    public JarInstaller(String codebase, String jarList, String libDir){
        // The default list is built first and then cleared by setLibList(File). If the file cannot
        // be read, libs ends empty and numLibs is 0, so install downloads nothing.
        this(codebase, libDir);
        this.jarList = new File(jarList);
        setLibList(this.jarList);
    }
   
   /**
    * Gets the list of urls to install and installs them
    */
    public void install(){
        LinkedList<URL> urls = getInstallList();
        // The initial line shows (0/N). Each loop pass then replaces it before its download
        // starts, so the first jar shows (1/N) while it is fetched.
        Boot.updateBootDialog("Installing Libraries: (0/" + numLibs + ")\n");
        int counter = 1;
        
        for (URL url : urls) {
            Boot.replaceLastLine("Installing Libraries: (" + counter + "/" + numLibs + ")\n");
            counter += 1;
            installJar(url);
        }
    }
    
    /**
     * Sets up a list of URLs to be installed
     * @return 
     */
    private LinkedList<URL> getInstallList(){
        // If an entry forms a malformed URL, the loop stops and only the URLs built before it are
        // returned; later entries are skipped.
        LinkedList<URL> urls = new LinkedList<>();
        try{
            for (String lib : libs) {
                urls.add(new URL(codebase+lib));
            }
            
            return urls;
        }catch(MalformedURLException e){
            System.err.println("ERROR: Unable to generate URLs for libraries.");
        }
        
        return urls;
    }
    
    /**
     * Replaces the built-in list with the list file's jars: one path a line, relative to the codebase
     * @param listFile
     */
    private void setLibList(File listFile){
        // Dropping the defaults first makes the file the only source of entries.
        libs.clear();
        try {
            for (String line : Files.readAllLines(listFile.toPath())) {
                // Entries are trimmed, and blank lines are skipped, so they neither become URLs
                // nor count towards numLibs.
                if (!line.trim().isEmpty()) {
                    libs.add(line.trim());
                }
            }
        } catch (IOException e) {
            System.err.println("ERROR: Unable to read the jar list: " + listFile);
        }
        numLibs = libs.size();
    }

     /**
      * Every entry lies under lib/ except the final weps.gui-webstart.jar, which installJar places
      * outside libDir.
      */
     private void setLibList(){
        libs.add("lib/propertyboilerplate-1.2-SNAPSHOT.jar");
        libs.add("lib/weps-individualCombined.jar");
        libs.add("lib/weps-commons.jar");
        libs.add("lib/weps-geotools-21.3.additional.jar");
        libs.add("lib/weps-geotools-21.3.imageio.jar");
        libs.add("lib/weps-geotools-21.3.jt.jar");
        libs.add("lib/weps-geotools-21.3.opengis.jar");
        libs.add("lib/weps-jcclass.jar");
        libs.add("lib/weps-mantisconnection.jar");
        libs.add("lib/weps-netbeans.jar");
        libs.add("lib/weps-truezip.jar");
        libs.add("lib/weps-xerces.jar");
        libs.add("lib/weps-http.jar");
        libs.add("lib/weps-java.jar");
        libs.add("lib/weps-netcdf.jar");
        libs.add("lib/weps-jackson.jar");
        libs.add("lib/weps-extras.jar");
        libs.add("lib/weps-subset.jar");
        libs.add("lib/weps-weps-support.jar");
        libs.add("lib/jai_codec-1.1.3.jar");
        libs.add("lib/jai_core-1.1.3.jar");
        libs.add("lib/jai_imageio-1.1.jar");
        libs.add("lib/listenablefuture-9999.0-empty-to-avoid-conflict-with-guava.jar");
        libs.add("lib/systems-quantity-1.0.jar");
        libs.add("lib/systems-ucum-1.0.jar");
        libs.add("lib/unit-api-1.0.jar");
        libs.add("lib/uom-lib-common-1.0.2.jar");
        libs.add("lib/uom-se-1.0.8.jar");
        libs.add("lib/ecj-4.5.1.jar");
        libs.add("lib/iText-2.1.7.jar");
        libs.add("lib/jasperreports-6.12.2.jar");
        libs.add("lib/jasperreports-fonts-6.12.2.jar");
        libs.add("lib/jcommon-1.0.15.jar");
        libs.add("lib/jfreechart-1.0.12.jar");
        libs.add("lib/jdic.jar");
        libs.add("lib/cdm-4.6.11.jar");
        libs.add("lib/ejml-ddense-0.34.jar");
        libs.add("lib/hsqldb-2.4.1.jar");
        libs.add("lib/json-simple-1.1.jar");
        libs.add("lib/org.eclipse.emf.common-2.15.0.jar");
        libs.add("lib/org.eclipse.emf.ecore.xmi-2.15.0.jar");
        libs.add("lib/org.eclipse.emf.ecore-2.15.0.jar");
        libs.add("lib/org.eclipse.xsd-2.12.0.jar");
        libs.add("lib/org.w3.xlink-21.3.jar");
        libs.add("lib/picocontainer-1.2.jar");
        libs.add("lib/postgresql-42.2.5.jar");
        libs.add("lib/gt-app-schema-21.3.jar");
        libs.add("lib/gt-app-schema-resolver-21.3.jar");
        libs.add("lib/gt-arcgrid-21.3.jar");
        libs.add("lib/gt-arcsde-21.3.jar");
        libs.add("lib/gt-arcsde-common-21.3.jar");
        libs.add("lib/gt-brewer-21.3.jar");
        libs.add("lib/gt-charts-21.3.jar");
        libs.add("lib/gt-complex-21.3.jar");
        libs.add("lib/gt-coverage-21.3.jar");
        libs.add("lib/gt-coverage-api-21.3.jar");
        libs.add("lib/gt-cql-21.3.jar");
        libs.add("lib/gt-css-21.3.jar");
        libs.add("lib/gt-csv-21.3.jar");
        libs.add("lib/gt-epsg-extension-21.3.jar");
        libs.add("lib/gt-epsg-hsql-21.3.jar");
        libs.add("lib/gt-feature-pregeneralized-21.3.jar");
        libs.add("lib/gt-geobuf-21.3.jar");
        libs.add("lib/gt-geojson-21.3.jar");
        libs.add("lib/gt-geojsondatastore-21.3.jar");
        libs.add("lib/gt-geometry-21.3.jar");
        libs.add("lib/gt-geopkg-21.3.jar");
        libs.add("lib/gt-geotiff-21.3.jar");
        libs.add("lib/gt-graph-21.3.jar");
        libs.add("lib/gt-grassraster-21.3.jar");
        libs.add("lib/gt-grib-21.3.jar");
        libs.add("lib/gt-grid-21.3.jar");
        libs.add("lib/gt-gtopo30-21.3.jar");
        libs.add("lib/gt-image-21.3.jar");
        libs.add("lib/gt-imageio-ext-gdal-21.3.jar");
        libs.add("lib/gt-imagemosaic-21.3.jar");
        libs.add("lib/gt-imagemosaic-jdbc-21.3.jar");
        libs.add("lib/gt-imagepyramid-21.3.jar");
        libs.add("lib/gt-jdbc-21.3.jar");
        libs.add("lib/gt-jdbc-db2-21.3.jar");
        libs.add("lib/gt-jdbc-h2-21.3.jar");
        libs.add("lib/gt-jdbc-hana-21.3.jar");
        libs.add("lib/gt-jdbc-mysql-21.3.jar");
        libs.add("lib/gt-jdbc-oracle-21.3.jar");
        libs.add("lib/gt-jdbc-postgis-21.3.jar");
        libs.add("lib/gt-jdbc-sqlserver-21.3.jar");
        libs.add("lib/gt-jdbc-teradata-21.3.jar");
        libs.add("lib/gt-jp2k-21.3.jar");
        libs.add("lib/gt-jts-wrapper-21.3.jar");
        libs.add("lib/gt-main-21.3.jar");
        libs.add("lib/gt-mbstyle-21.3.jar");
        libs.add("lib/gt-mbtiles-21.3.jar");
        libs.add("lib/gt-metadata-21.3.jar");
        libs.add("lib/gt-mongodb-21.3.jar");
        libs.add("lib/gt-netcdf-21.3.jar");
        libs.add("lib/gt-opengis-21.3.jar");
        libs.add("lib/gt-process-21.3.jar");
        libs.add("lib/gt-process-feature-21.3.jar");
        libs.add("lib/gt-process-geometry-21.3.jar");
        libs.add("lib/gt-process-raster-21.3.jar");
        libs.add("lib/gt-property-21.3.jar");
        libs.add("lib/gt-referencing-21.3.jar");
        libs.add("lib/gt-render-21.3.jar");
        libs.add("lib/gt-s3-geotiff-21.3.jar");
        libs.add("lib/gt-sample-data-21.3.jar");
        libs.add("lib/gt-sample-data-access-21.3.jar");
        libs.add("lib/gt-shapefile-21.3.jar");
        libs.add("lib/gt-solr-21.3.jar");
        libs.add("lib/gt-svg-21.3.jar");
        libs.add("lib/gt-swing-21.3.jar");
        libs.add("lib/gt-tile-client-21.3.jar");
        libs.add("lib/gt-transform-21.3.jar");
        libs.add("lib/gt-validation-21.3.jar");
        libs.add("lib/gt-wfs-ng-21.3.jar");
        libs.add("lib/gt-wms-21.3.jar");
        libs.add("lib/gt-wmts-21.3.jar");
        libs.add("lib/gt-wps-21.3.jar");
        libs.add("lib/gt-xml-21.3.jar");
        libs.add("lib/gt-xsd-core-21.3.jar");
        libs.add("lib/gt-xsd-csw-21.3.jar");
        libs.add("lib/gt-xsd-fes-21.3.jar");
        libs.add("lib/gt-xsd-filter-21.3.jar");
        libs.add("lib/gt-xsd-gml2-21.3.jar");
        libs.add("lib/gt-xsd-gml3-21.3.jar");
        libs.add("lib/gt-xsd-kml-21.3.jar");
        libs.add("lib/gt-xsd-ows-21.3.jar");
        libs.add("lib/gt-xsd-sld-21.3.jar");
        libs.add("lib/gt-xsd-wcs-21.3.jar");
        libs.add("lib/gt-xsd-wfs-21.3.jar");
        libs.add("lib/gt-xsd-wms-21.3.jar");
        libs.add("lib/gt-xsd-wmts-21.3.jar");
        libs.add("lib/gt-xsd-wps-21.3.jar");
        libs.add("lib/gt-ysld-21.3.jar");
        libs.add("weps.gui-webstart.jar");
        numLibs = libs.size();
     }
     
    /**
     * Downloads a JAR from a given URL
     * @param url 
     */
    private void installJar(URL url){
        // The connection is opened before the output file is created, so an unreachable URL fails
        // before an existing file at the target path is touched.
        try(BufferedInputStream in = new BufferedInputStream(url.openStream()))
        {
            // Only the file name is kept, so an entry's "lib/" prefix is dropped and every jar
            // lands directly in libDir.
            String outURL = (libDir + "/" + getURLEnd(url)); //string to the output URL
            // Handle excessive slash correction
            outURL = outURL.replaceAll("//", "/");
            System.out.println("Downloading File: " + outURL);
            
            // Pre-release downloads go to the pre-release directory
            if(url.getPath().contains("NRCS_pre_release")){
                outURL = outURL.replace("NRCS_daily", "NRCS_pre_release");
            }
            
            // Every "/lib" and "\lib" substring is removed, so
            // ".../Data/lib/weps.gui-webstart.jar" becomes ".../Data/weps.gui-webstart.jar", the
            // parent of libDir.
            if(outURL.contains("weps.gui-webstart.jar")){
                outURL = outURL.replace("/lib", "");
                outURL = outURL.replace("\\lib", "");
            }
            
            // Copies in 1024-byte chunks, writing only the bytesRead actually filled on each pass,
            // so the last short chunk is not padded.
            try(FileOutputStream fileOut = new FileOutputStream(outURL)){
                byte dataBuffer[] = new byte[1024];
                int bytesRead;
                
                //copy the file
                while((bytesRead = in.read(dataBuffer, 0, 1024)) != -1){
                    fileOut.write(dataBuffer, 0, bytesRead);
                }
            }catch(IOException e){
                // a partly written jar is not left in place
                new File(outURL).delete();
                // Rethrowing sends the failure to the outer handler, which reports it and moves on
                // to the next URL.
                throw e;
            }
        }catch(IOException e){
            System.err.println("ERROR: Unable to download " + url + ": " + e);
        }
    }
    
    /**
     * Gets the end of a url
     * @param url
     * @return 
     */
    private static String getURLEnd(URL url){
        String path = url.getPath();
        // Takes the text after the last slash of the path; the query string is excluded because
        // getPath is used. "/WebStartGui/lib/weps-commons.jar" gives "weps-commons.jar".
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        return fileName;
    }
    
    /**
     * MAIN for testing only!
     * Launches jar installation from a default location
     * @param args 
     */
    public static void main(String[] args){
        System.out.println("User dir: " + System.getProperty("user.home"));
        // The three-argument form is used, so the entries of the list file replace the built-in
        // list.
        JarInstaller jarInstaller = new JarInstaller("https://downloads.example/wepstart/NRCS_daily/WebStartGui/", "F:/USDA Files/weps.bootstrap/jars.txt", "C:/Users/exampleuser/AppData/Roaming/.weps/NRCS_daily/Data/lib");
        jarInstaller.install();
    }
}
