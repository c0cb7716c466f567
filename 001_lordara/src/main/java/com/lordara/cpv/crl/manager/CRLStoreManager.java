package com.lordara.cpv.crl.manager;

import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.GeneralNames;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.RDN;
import com.lordara.cpv.crl.CRLAutoClear;
import com.lordara.cpv.crl.CRLDPEntry;
import com.lordara.cpv.crl.fetcher.CRLFetcher;
import com.lordara.cpv.crl.fetcher.TransportException;
import com.lordara.cpv.util.Debug;
import com.lordara.cpv.util.PropertyUtil;
import com.lordara.pki.util.Hex;
import com.lordara.x509.CRLs;
import com.lordara.x509.extensions.DistPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is a repository of CRLs.
 * If this class cannot find a CRL in the repository,
 * it will look for a CRL via the distribution point specified.
 *
 * The actual structure for the CRL repository is as follows:
 * <br><br>
 * <code>
 *   crl.store.path<br>
 *   +-- c361f9f3958379096d924203983d08b87c0382c0<br>
 *   |   +-- cert.crl<br>
 *   |   +-- cert_delta.crl<br>
 *   +-- f1b77eb8a6e3cd6cd363c0371d1aa3708126469c<br>
 *       +-- cert.crl<br>
 *       +-- cert_delta.crl<br>
 * </code>
 * <br>
 * A hash value (SHA1 by default) of the distribution point name
 * is used as the name of each directory.
 * Under the directory, a full CRL and a delta CRL are stored.
 * If there is no delta CRL for that distribution point,
 * only a full CRL would be in the directory.
 *
 */
public class CRLStoreManager {

  /**
   * A property name for the CRL store path.
   */
  public static final String PATH_CRL_STORE = "crl.store.path";

  /**
   * A property name for the memory cache configuration.
   */
  public static final String USE_MEMORY_CACHE = "memory.cache.use";

  /**
   * A property name for hash algorithm.
   */
  public static final String HASH_ALGORITHM = "default.hashAlg";

  /**
   * An alternative property name for the CRL store path.
   */
  public static final String PATH_CRL_STORE_SF = "CRLStorePath";

  /**
   * An alternative property name for the memory cache configuration.
   */
  public static final String USE_MEMORY_CACHE_SF = "MemoryCacheUse";

  /**
   * A property name for the CRL debugging.
   */
  public static final String CRL_ERROR_DEBUG = "CRLErrorDebug";

  /**
   * A property name for the CRL auto clear configuration.
   */
  public static final String CRL_AUTO_CLEAR = "CRLAutoClear";

  /**
   * An alternative default directory name of the CRL store.
   */
  public static final String DEFAULT_PATH_CRL_STORE_SF = "lordara_crl";

  /**
   * Resolved under the user's home directory when no store path is configured, and under the temp
   * directory when the placeholder path is used.
   */
  public static final String DEFAULT_PATH_CRL_STORE =
      "lordara" + System.getProperty("file.separator") + "crls";

  /**
   * An alternative property name for hash algorithm.
   */
  public static final String HASH_ALGORITHM_SF = "HashAlgorithm";

  /**
   * Singleton instance.
   */
  public static CRLStoreManager instance;

  /**
   * A Hashtable which contains CRLs in the memory.
   */
  public Hashtable memoryCache;

  /**
   * The boolean flag for memory cache
   */
  public boolean useMemoryCache;

  /**
   * A configuration source name.
   */
  public String configPath;

  /**
   * Properties containing configurations.
   */
  public Properties properties;

  /**
   * A hash algorithm to use for the directory name of the CRL store
   */
  public String hashAlgorithm;

  /**
   * Creates a manager with the memory cache disabled.
   */
  public CRLStoreManager() {
    this(false);
  }

  /**
   * Creates a manager with the memory cache disabled.
   *
   * @param       useMemoryCache   not used; the memory cache starts disabled.
   */
  public CRLStoreManager(boolean useMemoryCache) {
    this.properties = new Properties();
    this.memoryCache = new Hashtable();
    this.useMemoryCache = false;
  }

  /**
   * Constructor with configuration source name.
   *
   * @param       configPath       a configuration source name.
   */
  public CRLStoreManager(String configPath) {
    // Runs this() first so that properties exists before loading. If the file is missing or
    // unreadable, the error is only logged and properties stay empty, so every default below
    // applies.
    this();
    this.configPath = configPath;
    FileInputStream is = null;
    try {
      is = new FileInputStream(configPath);
      properties.load(is);
    } catch (Exception e) {
      Debug.handleException(e);
    } finally {
      try {
        if(is != null) {
          is.close();
        }
      } catch (Exception ee) { }
    }
  }

  /**
   * Returns a singleton instance of this class,
   * creating and configuring it on the first call.
   *
   * @param       configPath       a configuration source name.
   */
  public synchronized static CRLStoreManager getInstance(String configPath) {
    // Only the first call configures the instance. Later calls return it unchanged, whatever
    // configPath they pass.
    if(instance == null) {
      if (configPath != null) {
        instance = new CRLStoreManager(configPath);
      } else {
        instance = new CRLStoreManager();
      }
      instance.useMemoryCache =
          PropertyUtil.getBoolean(instance.properties, USE_MEMORY_CACHE, false);
      // Alternative property name
      if(instance.useMemoryCache == false) {
        // The alternative name turns the cache on with any nonzero integer, so MemoryCacheUse=2
        // enables it as well. It is consulted only when memory.cache.use is absent or false.
        int intValue = PropertyUtil.getInt(instance.properties, USE_MEMORY_CACHE_SF, 0);
        if(intValue == 0) {
          instance.useMemoryCache = false;
        } else {
          instance.useMemoryCache = true;
        }
      }

      // The default is set only when neither name is present. Readers check crl.store.path first,
      // so a configured CRLStorePath is used only while crl.store.path stays unset.
      if(instance.properties.getProperty(PATH_CRL_STORE) == null
          && instance.properties.getProperty(PATH_CRL_STORE_SF) == null) {
        // Default crl.store.path setting
        instance.properties.setProperty(PATH_CRL_STORE, System.getProperty("user.home")
            + System.getProperty("file.separator") + DEFAULT_PATH_CRL_STORE);
      }

      // Alternative property name; a root path placeholder is replaced by the temp directory
      String pathCrlStoreSf = "";
      String crlStorePath = instance.properties.getProperty(PATH_CRL_STORE_SF);
      if(crlStorePath != null) {
        // If the placeholder appears anywhere in the value, the whole value is replaced by tmpdir
        // + separator + lordara/crls, not just the placeholder.
        int indexOfLordaraRoot = crlStorePath.indexOf("{$LordaraSHTTPRootPath}");
        if(indexOfLordaraRoot >= 0) {
          pathCrlStoreSf = System.getProperty("java.io.tmpdir")
              + System.getProperty("file.separator") + DEFAULT_PATH_CRL_STORE;
          instance.properties.setProperty(PATH_CRL_STORE_SF, pathCrlStoreSf);
        }
      }

      // HashAlgorithm is read only when default.hashAlg is absent or exactly "SHA1". Any other
      // primary value wins.
      instance.hashAlgorithm = instance.properties.getProperty(HASH_ALGORITHM, "SHA1");
      if(instance.hashAlgorithm.equals("SHA1")) {
        // Alternative property name
        instance.hashAlgorithm = instance.properties.getProperty(HASH_ALGORITHM_SF, "SHA1");
      }

      // The path passed here is empty unless the placeholder substitution above ran.
      if(instance.properties.getProperty(CRL_AUTO_CLEAR, "0").trim().equals("1")) {
        CRLAutoClear.startClear(pathCrlStoreSf);
      }

      // Debug.debug is a static flag, so it is set for all users of Debug.
      if(instance.properties.getProperty(CRL_ERROR_DEBUG, "0").trim().equals("1")) {
        Debug.debug = true;
      } else {
        Debug.debug = false;
      }
    }
    return instance;
  }

  /**
   * Gets the distribution point names to look for the CRLs.
   * If the distribution point name is relative to the CRL issuer and
   * no cRLIssuer is present, the certificate issuer name is used as the base.
   *
   * @param       dp  a distribution point extension.
   * @param       issuer  a certificate issuer name.
   * @return      a distribution point names.
   * @exception CRLManagerException if a distribution point name cannot be retrieved
   *                                 or the name is in an unsupported format.
   */
  public static GeneralName[] getDistributionPointNames(
      DistPoint dp, Name issuer) throws CRLManagerException {
    GeneralName name = null;
    ArrayList names = new ArrayList();

    // There are three shapes: fullName, nameRelativeToCRLIssuer, or no distribution point name at
    // all, in which case the cRLIssuer names are used.
    if(dp.containsFullName() || dp.getRDN() != null) {
      GeneralNames gens = dp.getFullName();
      if(gens != null && gens.size() > 0) {
        Enumeration e = gens.elements();
        while(e.hasMoreElements()) {
          name = (GeneralName)e.nextElement();
          names.add(name);
        }
      } else {
        // Reached when fullName is absent or empty. The relative name must then be present.
        if(dp.getRDN() != null) {
          RDN rdn = dp.getRDN();
          // With no cRLIssuer, the RDN is appended to the certificate issuer. For example, issuer
          // "C=KR, O=X" plus RDN "CN=CRL1" gives "C=KR, O=X, CN=CRL1".
          if(((gens = dp.getIssuer()) == null || gens.size() <= 0)) {
            if(issuer != null && issuer.isNullDN() == false) {
              Name distName = (Name)issuer.clone();
              // clone first since add modifies the name in place
              distName.add(rdn);
              name = new GeneralName(distName);
              names.add(name);
            } else {
              throw new CRLManagerException("Certificate issuer name is null.");
            }
          } else {
            GeneralName cRLIssuerName = null;
            // A relative name requires exactly one cRLIssuer, and that entry must be a non-null
            // directory name.
            if(gens.size() != 1) {
              throw new CRLManagerException("cRLIssuer contains only one distinguished name when use nameRelativeToCRLIssuer.");
            }
            cRLIssuerName = gens.elementAt(0);
            if(cRLIssuerName.isNullName()) {
              throw new CRLManagerException("cRLIssuer contains only one distinguished name when use nameRelativeToCRLIssuer.");
            }
            // 4: directory name
            if(cRLIssuerName.getType() != 4) {
              throw new CRLManagerException("cRLIssuer must be a directory name when use nameRelativeToCRLIssuer.");
            }
            if(rdn.isNull()) {
              throw new CRLManagerException("nameRelativeToCRLIssuer is null.");
            }
            Name distName = (Name)cRLIssuerName.getGeneralNameInterface();
            distName = (Name)distName.clone();
            // clone first since add modifies the name in place
            distName.add(rdn);
            name = new GeneralName(distName);
            names.add(name);
          }
        } else {
          throw new CRLManagerException("nameRelativeToCRLIssuer field cannot be found. It must be present when fullName field omited.");
        }
      }
    } else {
      GeneralNames gens = dp.getIssuer();
      if(gens != null && gens.size() > 0) {
        Enumeration e = gens.elements();
        while(e.hasMoreElements()) {
          name = (GeneralName)e.nextElement();
          names.add(name);
        }
      } else {
        throw new CRLManagerException("cRLIssuer is null.");
      }
    }
    // Every branch that returns adds at least one name, so the array is never empty.
    GeneralName[] names_array = (GeneralName[])names.toArray(new GeneralName[0]);
    return names_array;
  }

  /**
   * Retrieves a CRL from each name of the distribution point,
   * then stores the CRL into the repository.
   *
   * @param       dpEntry  a CRLDPEntry which indicates a CRL distribution point.
   *
   * @exception CRLManagerException if the last distribution point name gave
   *                                 no available CRL, or the CRL cannot be stored.
   */
  public void storeCRL(CRLDPEntry dpEntry) throws CRLManagerException {

    X509CRL crl = null;
    String url = null;
    GeneralName[] names = getDistributionPointNames(dpEntry.getDp(), dpEntry.getIssuerName());
    // Every name is fetched and stored. The loop does not stop at the first success, and each
    // success overwrites the same files for its own URL.
    for(int i = 0; i < names.length; i++) {
      GeneralName name = names[i];
      try {
        if(name.toString().toLowerCase().startsWith("ldap")) {
          url = name.toString(true);
        }
        // This plain string form is both the memory cache key and, once hashed, the store
        // directory name. readCRL must be given the same string to find the result.
        url = name.toString();
        // 4: directory name
        if(name.getType() == 4) {
          // Directory names are resolved against the entry's default directory server. All other
          // names are fetched as URLs.
          crl = CRLFetcher.getCRLByDirectoryName(url, dpEntry.getDefaultDirectoryServer(), dpEntry.isForDeltaCRL());
        } else {
          crl = CRLFetcher.getCRL(url, dpEntry.isForDeltaCRL());
        }

        if(url != null && crl != null) {
          boolean isForDeltaCRL = dpEntry.isForDeltaCRL();

          if(useMemoryCache) {
            if(isForDeltaCRL) {
              // The "_DELTA" suffix keeps the delta CRL apart from the full CRL of the same URL.
              // readCRL builds the same key.
              memoryCache.put(url + "_DELTA", crl);
            } else {
              memoryCache.put(url, crl);
            }
          }

          File storePath = null;
          String s = properties.getProperty(PATH_CRL_STORE);
          if(s != null) {
            storePath = new File(s);
          } else {
            // Alternative property name
            s = properties.getProperty(PATH_CRL_STORE_SF);
            storePath = new File(s);
          }
          MessageDigest md = null;
          String hashedUrl = null;
          try {
            // A hashing failure aborts the whole call, unlike a transport failure, which only
            // skips to the next name.
            md = MessageDigest.getInstance(hashAlgorithm, "Lordara");
            md.update(url.getBytes("UTF8"));
            // The directory name is the hex digest. SHA1 gives 40 hex characters, as in the class
            // example.
            hashedUrl = Hex.dumpHex(md.digest());
          } catch(Exception e) {
            Debug.handleException(e);
            throw new CRLManagerException(e);
          }

          // Defines the file names
          String filename = null;
          if(isForDeltaCRL) {
            filename = "cert_delta.crl";
          } else {
            filename = "cert.crl";
          }

          // Defines directory object for the hashed URL to store CRL files.
          File dir = new File(storePath, hashedUrl);
          // Defines the file that will store the CRL
          File dataFile = new File(dir, filename);
          // The result of mkdirs is not checked. If the directory cannot be created, the write
          // below fails and is rethrown as CRLManagerException.
          if(dir.exists() == false) {
            dir.mkdirs();
          }

          // Writes the CRL
          FileOutputStream fos = null;
          try {
            // Replaces any CRL already stored for this URL and kind.
            fos = new FileOutputStream(dataFile);
            fos.write(crl.getEncoded());
            fos.flush();
          } catch(Exception e) {
            Debug.handleException(e);
            throw new CRLManagerException(e);
          } finally {
            try {
              if(fos != null) {
                fos.close();
              }
            } catch (Exception ee) { }
          }
        }
      } catch(TransportException e) {
        // Transport errors are only logged. crl keeps the value from the previous name, so the
        // final check reflects the last fetch that returned.
        Debug.handleException(e);
      }
    }
    // Checked once after all names have been tried.
    if(url == null || crl == null) {
      throw new CRLManagerException(
          "Available CRL cannot be found.");
    }
  }

  /**
   * Retrieves all full CRLs in the repository.
   *
   * @return      CRLs a collection of CRLs which are available to this system.
   * @exception CRLManagerException if the hash of an entry name cannot be computed. */
  public CRLs loadCachedCRLs() throws CRLManagerException {
    CRLs crls = new CRLs();
    Enumeration dirNames = listStoreEntries();
    while(dirNames.hasMoreElements()) {
      String dirname = (String)dirNames.nextElement();
      // Each entry is read as a full CRL; delta files are not loaded here.
      X509CRL crl = useMemoryCache ? readCRL(dirname, false) : readStoredCRL(dirname);
      if(crl != null) {
        crls.add(crl);
      }
    }
    return crls;
  }

  /**
   * Reads the full CRL file under a store directory whose name is already hashed.
   * @param dirName a store directory name.
   * @return a read CRL, or null if it cannot be found or read.
   */
  private X509CRL readStoredCRL(String dirName) {
    String s = properties.getProperty(PATH_CRL_STORE);
    if(s == null) {
      s = properties.getProperty(PATH_CRL_STORE_SF);
    }
    File dataFile = new File(new File(s, dirName), "cert.crl");
    if(dataFile.exists() == false) {
      return null;
    }
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(dataFile);
      return (X509CRL)CertificateFactory.getInstance("X.509", "Lordara").generateCRL(fis);
    } catch(Exception e) {
      Debug.handleException(e);
      return null;
    } finally {
      try {
        if(fis != null) {
          fis.close();
        }
      } catch (Exception ee) { }
    }
  }

  /**
   * Retrieves the full CRLs from the repository whose entry
   * matches the given name.
   *
   * @param       name  a distribution point name.
   * @return      CRLs a collection of CRLs.
   * @exception CRLManagerException if the hash of an entry name cannot be computed. */
  public CRLs loadCachedCRLs(Name name) throws CRLManagerException {
    // Entries are matched against the same string storeCRL uses, hashed when listing from disk.
    String url = new GeneralName(name).toString();
    String nameKey = url;
    if(useMemoryCache == false) {
      try {
        MessageDigest md = MessageDigest.getInstance(hashAlgorithm, "Lordara");
        md.update(url.getBytes("UTF8"));
        nameKey = Hex.dumpHex(md.digest());
      } catch(Exception e) {
        Debug.handleException(e);
        throw new CRLManagerException(e);
      }
    }
    CRLs crls = new CRLs();
    Enumeration dirNames = listStoreEntries();
    while(dirNames.hasMoreElements()) {
      String dirName = (String)dirNames.nextElement();
      if(dirName.equals(nameKey)) {
        crls.add(readCRL(url, false));
      }
    }
    return crls;
  }

  /**
   * Retrieves a CRL from the repository.
   * If there is no CRL in the repository
   * which can be matched to the given DPEntry, an exception thrown.
   * If available CRL in the repository has expired, then query refreshed CRL at distribution point.
   *
   * @param       dpEntry  a CRLDPEntry which indicates a CRL distribution point.
   * @return      a X509CRL
   * @exception CRLManagerException if there is no available CRL at the all
   *                                 of the distribution points.
   */
  public X509CRL loadCRL(CRLDPEntry dpEntry) throws CRLManagerException {
    X509CRL crl = null;
    GeneralName[] gnames = getDistributionPointNames(dpEntry.getDp(), dpEntry.getIssuerName());
    for(int i = 0; i < gnames.length; i++) {
      if(gnames[i].toString().toLowerCase().startsWith("ldap")) {
        gnames[i].toString(true);
      }
      String url = gnames[i].toString();
      crl = readCRL(url, dpEntry.isForDeltaCRL());

      // A CRL is refetched when it is missing or its nextUpdate has passed. storeCRL refetches
      // every name of the entry and throws if none gives a CRL, which ends this loop.
      if(crl == null || (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date()))) {
            storeCRL(dpEntry);
            crl = readCRL(url, dpEntry.isForDeltaCRL());
      }
      if(crl != null) {

        // The first name that yields a CRL wins.
        break;
      }
    }
    if(crl == null) {

      throw new CRLManagerException(
          "Available CRL cannot be found.");
    } else {
      return crl;
    }
  }

  /**
   * Lists all entries of the store.
   * @return a listed entries.
   */
  public final Enumeration listStoreEntries() {
    // A Hashtable's keys() is never null, so with the cache enabled the listing comes only from
    // memory. An empty cache lists nothing, even when the disk holds CRLs.
    if(useMemoryCache && memoryCache.keys() != null) {
      return memoryCache.keys();
    } else {
      Vector dirs = new Vector();
      File storePath = null;
      String s = properties.getProperty(PATH_CRL_STORE);
      if(s != null) {
        storePath = new File(s);
      } else {
        // Alternative property name
        s = properties.getProperty(PATH_CRL_STORE_SF);
        storePath = new File(s);
      }
      // listFiles is null when the path is missing or is not a directory, and that gives an empty
      // enumeration.
      File[] files = storePath.listFiles();
      if(files != null) {
        for(int i = 0; i < files.length; i++) {
          if(files[i].isDirectory()) {
            dirs.add((files[i].getName()));
          }
        }
      }
      return dirs.elements();
    }
  }

  /**
   * Reads a CRL file from the store.
   * @param distributionPoint a distribution point.
   * @return a read CRL, or null if it cannot be found or read.
   * @exception CRLManagerException if the hash of the name cannot be computed.
   */
  public final X509CRL readCRL(String distributionPoint, boolean isForDeltaCRL)
      throws CRLManagerException {
    // If useMemoryCache is true
    // then find the CRL in the memory cache.
    // If the CRL is found in the memory cache
    // return the memory cached CRL.
    if(useMemoryCache) {
      // Must use the same key rule as storeCRL, including the "_DELTA" suffix.
      String cacheKey = distributionPoint;
      if(isForDeltaCRL) {
        cacheKey += "_DELTA";
      }
      if(memoryCache.containsKey(cacheKey)) {
        X509CRL crl = (X509CRL)memoryCache.get(cacheKey);
        // A cached null falls through to the disk lookup.
        if(crl != null) {
          return crl;
        }
      }
    }

    File storePath = null;
    String s = properties.getProperty(PATH_CRL_STORE);
    if(s != null) {
      storePath = new File(s);
    } else {
      // Alternative property name
      s = properties.getProperty(PATH_CRL_STORE_SF);
      storePath = new File(s);
    }
    MessageDigest md = null;
    String hashedUrl = null;
    try {
      md = MessageDigest.getInstance(hashAlgorithm, "Lordara");
      md.update(distributionPoint.getBytes("UTF8"));
      hashedUrl = Hex.dumpHex(md.digest());
    } catch(Exception e) {
      Debug.handleException(e);
      throw new CRLManagerException(e);
    }

    // Defines the file names
    String filename = null;
    if(isForDeltaCRL) {
      filename = "cert_delta.crl";
    } else {
      filename = "cert.crl";
    }

    File dir = new File(storePath, hashedUrl);
    // Defines the file to read CRL
    File dataFile = new File(dir, filename);

    // If we don't have the CRL, then we cannot return any CRL
    if(dir.exists() == false || dataFile.exists() == false) {
      // A missing CRL is reported as null rather than thrown. loadCRL treats null as a cue to
      // fetch.
      return null;
    }

    // Read the CRL file and return the CRL.
    FileInputStream fis = null;
    X509CRL crl = null;
    try {
      fis = new FileInputStream(dataFile);
      CertificateFactory cfType = CertificateFactory.getInstance("X.509", "Lordara");
      // Parse and provider errors are only logged, and null is returned.
      crl = (X509CRL)cfType.generateCRL(fis);
      // If this system allows to use the cache,
      // then put this CRL into the cache for further use.
      if(useMemoryCache) {
        // The CRL read from disk is cached so that later reads skip the file.
        memoryCache.put(isForDeltaCRL ? distributionPoint + "_DELTA" : distributionPoint, crl);
      }
    } catch(Exception e) {
      Debug.handleException(e);
    } finally {
      try {
        if(fis != null) {
          fis.close();
        }
      } catch (Exception ee) { }
    }

    return crl;
  }
}
