/*
 * Keeps one lazily created wallet object that stores named secrets in the ewallet.p12 file under
 * the wallet directory, and opens or creates that file on demand. The wallet password comes from a
 * seed string. By default the seed is built from the host name and the wallet path; it is replaced
 * by the body of a PEM private-key file when getSSHKey finds one. Crypto turns the seed into a key
 * whose encoded text is the password, and that key is stored encrypted, with its IV, as wallet.key
 * and wallet.id in the user properties. initWallet later rebuilds the password by decrypting those
 * two properties with a key derived from the same seed, so the seed must give the same value on
 * every run. Before any open, determineUpgradeMode decides whether an older wallet must be read
 * through Crypt, deleted and recreated with its entries copied back. The public get, set and
 * remove methods address entries either by a plain alias or by
 * targetType##targetName##propertyName.
 */
package oracle.sysman.da.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;

/**
 * The Class DaWallet.
 */
public class DaWallet extends Constants {

  /** The wallet dir. */
  private String walletDir;

  /** The wallet. */
  private OracleWallet wallet = null;

  /** The crypto. */
  private Crypto crypto = null;

  /** The wallet password. */
  char[] walletPassword = null;

  /** The is wallet open. */
  private boolean walletOpen = false;

  /** The wallet file. */
  private String walletFile = "";

  /** The logger. */
  protected final Logger logger = Logger.getLogger(DaWallet.class.getName());

  /** The properties manager instance. */
  private PropertiesManager propertiesManager = null;

  /** The credentials read from the old wallet. */
  private Hashtable importedCredentials =  new Hashtable();

  /** The upgrade mode. */
  private String upgradeMode = "";
  /**
   * Upgrade modes chosen by determineUpgradeMode: IMPORT copies entries out of an older wallet
   * before replacing it, NOIMPORT replaces it without copying, and NOTREQUIRED leaves the current
   * wallet as it is.
   */
  private static String IMPORT_MODE = "IMPORT";
  private static String NO_IMPORT_MODE = "NOIMPORT";
  private static String NOT_REQUIRED_MODE = "NOTREQUIRED";


  /**
   * Shared instance created by getInstance on its first call; every later call returns the same
   * object and its open wallet.
   */
  private static DaWallet instance = null;

  /**
   * Instantiates a new da wallet.
   * 
   * @throws Exception
   */
  private DaWallet() throws Exception {
    Debug("* DaWallet new instance: ");
    if (DaWallet.instance != null) {
      Debug("||| INSTANCE " + DaWallet.instance.toString());
    }
    Debug("Da home= " + DA_HOME + "  Output dir= " + DA_OUTPUT + "  Wallet path= " + DA_WALLET_PATH);
    // walletFile is a plain concatenation of the wallet path and the file name, so the path is
    // used exactly as configured; walletExists instead joins the two parts with OsUtils.makePath.
    this.walletDir = DA_WALLET_PATH;
    this.walletFile = (this.walletDir + "ewallet.p12");
    Debug("Da home= " + DA_HOME + "  Output dir= " + DA_OUTPUT + "  Wallet path= " + DA_WALLET_PATH
        + "\n Loc= " + this.walletFile);
    this.propertiesManager = PropertiesManager.getInstance();
    this.wallet = new OracleWallet();
    // Called with isREAD false, so constructing the object creates the wallet file when it is
    // missing and then tries to open it.
    initWallet(false);
  }

  /**
   * Gets the single instance of DaWallet.
   * 
   * @return single instance of DaWallet
   * @throws Exception
   */
  public static DaWallet getInstance() throws Exception {
    // If the constructor throws, instance stays null and the next call tries again.
    if (DaWallet.instance == null) {
      DaWallet.instance = new DaWallet();
    }
    return DaWallet.instance;
  }

  /* 
   * Creates the wallet file and stores the encrypted key and iv in the user properties.
   * @return the char[]
   * @throws Exception
   */
  private char[] initialize() throws Exception {
    // Creates a new wallet file and returns its password. It derives the wallet key from the seed,
    // encrypts that key with a second key derived from the same seed, and records the result with
    // its IV in the user properties. initWallet must repeat exactly these derivation steps to
    // reopen the file later.
    Debug("--Begin createWallet");
    byte[] sec_key = null;
    // Default seed, made only of the host name from getHostName2 and the wallet directory, so the
    // seed changes if either of them changes.
    String slt = "scp://" + "oracle" + ":" + "PASSWORD" + "@" + getHostName2() + walletDir + "/da.properties";
    Debug(" ... setup slt with getHost(), slt: " + StringUtils.maskString(slt));
    StringBuilder acc;
    try {
      acc = getSSHKey(DA_HOME);
      // A non-empty key body read by getSSHKey takes the place of the host-based seed.
      if ((StringUtils.notEmpty(acc.toString())) && (acc.length() > 0)) {
        slt = acc.toString();
        Debug(" ... reset slt based on getSSHKey: " + StringUtils.maskString(slt));
      }
      this.crypto = new Crypto();
      Debug(" ... About to do Crypto.Init() on slt bytes: " + StringUtils.maskString(slt));
      try {
        // The flag true makes init return the key bytes that become the wallet password.
        sec_key = this.crypto.init(slt.getBytes(), true);
      } catch (NoSuchAlgorithmException nsa) {
        System.err
            .println("JDK is missing the PBKDF2WithHmacSHA1 code needed to use wallet. \nSolution: Upgrade to 1.5_08 or higher, currently running: "
                + JAVA_VERSION);
        // The process ends with status 99, so the throw that follows is not reached while exit
        // succeeds.
        System.exit(99);
        throw new NoSuchAlgorithmException(nsa);
      }
      if (sec_key == null) {
        Debug(" ... sec_key IS NULL after Crypto.Init(slt) on slt bytes.");
      } else {
        Debug(" ... sec_key NOT NULL after Crypto.Init(slt) on slt bytes.");
      }
      Debug(" ... SECRET:" + StringUtils.maskString(new String(sec_key)));

      // The password is the encoded text of sec_key, so the same key bytes always give the same
      // password.
      this.walletPassword = Crypto.encode(sec_key).toCharArray();
      Debug(" ... sec_chr converted from sec_hsh: " + this.walletPassword);
      // Second key, derived from the seed alone; it encrypts sec_key so that only something that
      // can rebuild the seed can recover the password.
      byte[] sec_enc = Crypto.getSecret(slt).getEncoded();

      // get sec_enc = key for sec_key based on slt to encrypt sec_key
      Crypto crypto2 = new Crypto();
      crypto2.init(sec_enc, false);

      // iv is converted to string for the properties
      byte[] iv = crypto2.getIV();
      // sec_key encrypted with the symmetric key
      byte[] key_enc = crypto2.encrypt(sec_key);
      String keyPub = Crypto.encode(key_enc);

      Debug("*** NEW WALLET  PUBLIC KEY" + keyPub);

      if (sec_key == null) {
        System.exit(56);
      }

      // to improve security, fill the bytes and allow to be reclaimed by gc
      Arrays.fill(sec_key, (byte) 0);

      Debug(" ... About to OracleWallet.saveAs(" + this.walletDir);
      this.wallet = new OracleWallet();
      // A fresh OracleWallet object is created and saved, replacing any object the constructor
      // made.
      this.wallet.create(this.walletPassword);

      this.wallet.saveAs(this.walletDir);
      Debug(" ... Update use_wallet=true in user.properties");
      this.propertiesManager.addUserProperty("use_wallet", "true");

      // The && stops early: if writing wallet.key fails, wallet.id is not written, and the error
      // is logged just below.
      boolean flag = this.propertiesManager.addUserProperty("wallet.key", keyPub)
          && this.propertiesManager.addUserProperty("wallet.id", Crypto.encode(iv));
      Debug(" ... Completed Update use_wallet=true in user.properties");

      if (!flag) {
        logger.severe(this.propertiesManager.getTranslatedError("DA_WALLET-00002"));
      }

      // read back what was just written
      this.propertiesManager.getUserProperties(true);

      // The file exists but is not marked open; the open step near the end of initWallet opens it
      // with walletPassword.
      this.walletOpen = false;

    } catch (Exception e) {
      Debug("Exception createWallet with slt: " + e);
      logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00002"), e);
    }
    return this.walletPassword;
  }

  /**
   * Wallet exists.
   * 
   * @return true, if successful
   */
  private boolean walletExists() {
    // Checks only that the file exists, not that it can be opened with the current password.
    String loc = OsUtils.makePath(new String[] { DA_WALLET_PATH, "ewallet.p12" });
    File f = new File(loc);
    if (f.exists()) {
      Debug("*** walletExists reurned: true.");
    } else {
      Debug("*** walletExists returned: false.");
      Debug("In walletExists=" + loc);
    }

    return f.exists();
  }

  /**
   * Inits the wallet.
   * 
   * @param isREAD
   * @return the int
   */
  private int initWallet(boolean isREAD) {
    // Returns at once after the first successful open, so the upgrade and creation logic runs only
    // until then.
    if (this.walletOpen) {
      return 0;
    }

    // The mode is computed once per instance and cached, and the branches below change it to
    // NOTREQUIRED once the upgrade has run.
    if (upgradeMode.length()==0) {
      upgradeMode = determineUpgradeMode();
    }
    Debug("UPGRADE MODE = "+upgradeMode);
    if (upgradeMode.equals(IMPORT_MODE)) {
      try {
        Debug("*** READING OLD WALLET ENTRIES.");
        // Fills importedCredentials from the old file. If that fails, the mode becomes NOTREQUIRED
        // and the old entries are not copied.
        importOldWallet();
      } catch (Exception ex) {
        Debug("Import failed, trying upgrade without import.");
        resetWalletStore();
        upgradeMode = NOT_REQUIRED_MODE;
        Debug("Upgrade without import done.");
      }
      // The old file is deleted whether or not the import worked, so the creation branch below
      // runs next.
      resetWalletStore();

    } else if (upgradeMode.equals(NO_IMPORT_MODE)) {
      Debug("Upgrading wallet without import");
      // resetWalletStore also blanks wallet.key, so determineUpgradeMode has no old key to import
      // from afterwards.
      resetWalletStore();
      upgradeMode = NO_IMPORT_MODE;
      
    } else {
      Debug("*** NOT UPGRADING. ***");
    }



    if (!walletExists()) {
      Debug("In walletExists=false");
      Debug("===*** STEP 0 ===");

      // A read-only call never creates a wallet and reports -1 when the file is missing; every
      // call in this class passes false.
      if (isREAD) {
        this.logger.log(Level.FINER, this.propertiesManager.getTranslatedError("DA_WALLET-00006"));
        Debug("In isREAD=true");
        return -1;

      } else {
        try {
          Debug("About creating wallet file");
          try {          
            Debug("UPGRADE: create new wallet");
            // initialize sets walletPassword, so the password-rebuild step below is skipped for a
            // wallet created in this call.
            initialize();


            if (upgradeMode.equals(IMPORT_MODE)) {
              if (importedCredentials.size()>0) {
                Debug("Completing upgrade");
                // Copied entries are written only after the new wallet exists; the map is then
                // replaced with an empty one so that nothing is imported twice.
                upgradeWallet();
                importedCredentials = new Hashtable();
              } 
            }
            // Set after creation whether or not the import ran, so later calls never try to
            // upgrade again.
            upgradeMode = NOT_REQUIRED_MODE;
            
          } catch (NoSuchAlgorithmException nsa) {
            System.out.println("");
          } catch (Exception e) {
            this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00008"), e);
          }
          Debug("In createWallet=true");

        } catch (DaException e) {
          this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00004"), e);
          return -1;
        }
      }
    }


    Debug("===*** STEP 2 ===");
    // walletPassword is still null only when the file already existed at the start of this call,
    // so the password has to be rebuilt from the user properties.
    if (this.walletPassword == null) {
      try {
        String sec_enc = "";
        String iv = "";
        StringBuilder acc = new StringBuilder();
        byte[] sec_h1;
        char[] sec_chr;

        sec_enc = this.propertiesManager.getProperty("wallet.key", false);
        iv = this.propertiesManager.getProperty("wallet.id", false);
        // The seed is chosen the same way as in initialize, since the decryption key below is
        // derived from it.
        String slt = "scp://" + "oracle" + ":" + "PASSWORD" + "@" + getHostName2() + walletDir + "/da.properties";
        acc = getSSHKey(DA_HOME);
        if (acc.length() > 0) {
          slt = acc.toString();
        }
        Debug("sec_enc: " + sec_enc);
        Debug("iv: " + iv);
        Debug("ABOUT TO call Crypto.getSecret with slt: " + StringUtils.maskString(slt));
        sec_h1 = Crypto.getSecret(slt).getEncoded();

        Debug("After    call Crypto.getSecret with slt: " + StringUtils.maskString(slt));


        Crypto crypto2 = new Crypto();
        // The IV stored as wallet.id must be set before init, so that decryption uses the same IV
        // that encryption used.
        crypto2.setIV(crypto2.decode(iv));
        crypto2.init(sec_h1, false);
        // Decrypting wallet.key gives back the original key bytes, and encoding them repeats the
        // derivation of the password in initialize.
        byte[] sec_dec = crypto2.decrypt(crypto2.decode(sec_enc));

        sec_chr = (Crypto.encode(sec_dec)).toCharArray();
        this.walletPassword = sec_chr;

        Debug("oracleWallet.open: " + this.walletFile);
        this.wallet.open(this.walletFile, this.walletPassword);
        this.walletOpen = true;
        Debug("isWalletOpen: " + (this.walletOpen));

        // Reached with IMPORT still set only when the old file was not deleted, and in that case
        // the imported entries are written into the wallet opened here.
        if (upgradeMode.equals(IMPORT_MODE)) {
          Debug("UPGRADE WITH IMPORT: inserting copied creds");
          upgradeWallet();
        }
      } catch (Exception e) {
        Debug("Exception:" + e.getMessage());
        this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00001"), e);
      }
    }

    try {
      Debug("2nd oracleWallet.open: " + this.walletFile);
      // Runs whenever the wallet was not already open, including right after the open above, and
      // uses whatever password is set at this point.
      this.wallet.open(this.walletFile, this.walletPassword);
      this.walletOpen = true;
      Debug("isWalletOpen: " + (this.walletOpen));
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00006"), e);
    }

    // Returns 0 even if the open failed; callers then fail inside getSecretStore, and their own
    // catch blocks log it.
    return 0;
  }


  /**
   * Imports the credentials read from the old wallet into the new one.
   */

  public void upgradeWallet() throws InterruptedException {
    // Hands each alias/value pair read from the old wallet to PropertiesManager.addWalletProperty.
    // The first exception stops the loop, is logged, and leaves the remaining pairs unwritten.
    try {

      Enumeration alias = importedCredentials.keys();
      Debug("ABOUT TO IMPORT "+importedCredentials.size()+" CREDENTIALS ");

      while (alias.hasMoreElements()) {
        String property;
        String password;

        //read alias name from wallet
        property = (String) alias.nextElement();

        password = (String) importedCredentials.get(property);
        Debug("IMPORT CREDENTIAL "+property+"  "+StringUtils.maskString(password));
        propertiesManager.addWalletProperty(property,password);
      } //end loop


    } catch (Exception exception) {
      Debug("Error during wallet upgrade");
      logger.log(Level.SEVERE, "Error during wallet upgrade", exception);
    }
  }

  /**
   * Opens the existing wallet file in the older format and copies every alias and its secret into
   * importedCredentials, returning how many were copied. Its password is wallet.key decrypted by
   * Crypt, using the hex form of a string built from the host name and the DA_HOME config path.
   * Exceptions propagate so that initWallet can fall back to an upgrade without import.
   */
  private int importOldWallet() 
      throws FileNotFoundException, IOException, OracleSecretStoreException {

    Crypt crypt = new Crypt();
    Properties props = new Properties();
    // A local OracleWallet shadows the field, so the old file is never opened through the shared
    // wallet object.
    OracleWallet wallet = new OracleWallet();
    String cnv = "scp://oracle:PASSWORD@" + propertiesManager.getHostName()
    + ":" + DA_HOME + File.separator + "config"
    + File.separator + "da.properties";
    String wplt = "";
    int walletEntries;

    // Reads user.properties straight from DA_OUTPUT rather than through PropertiesManager.
    props.load(new FileInputStream(DA_OUTPUT+"/config/user.properties"));
    wplt = crypt.decrypt(props.getProperty("wallet.key"), toHex(cnv.getBytes()));

    // open ewallet.p12 file
    wallet.open(walletFile, wplt.toCharArray());
    Debug("Old wallet opened.");
    
    // get secrets from the file which are there
    OracleSecretStore secretStore=wallet.getSecretStore();
    Enumeration alias = secretStore.internalAliases();

    String property = null;
    String password = null;

    int ctr=0;

    // keep going whil there are more entries
    while (alias.hasMoreElements()) {
      property = new String((String)alias.nextElement());
      password = new String((secretStore.getSecret(property)));
      importedCredentials.put(property,password);
      ctr++;
    } //end loop
    walletEntries=ctr;
    Debug("Entries read:"+walletEntries+".");
    return walletEntries;
  }

  /**
   * Determine upgradeMode 
   * 
   * @return the upgrade mode
   */

  private String determineUpgradeMode() {

    // don't create new if there isn't an old
    Debug("$$ A $$");
    // Without a file there is nothing to import; NOIMPORT then only blanks wallet.key, because
    // resetWalletStore treats a missing file as success.
    if (!walletExists()) {
      return NO_IMPORT_MODE;  
    }
    Debug("$$ B $$");
    // wallet.id is written only by initialize, so its presence marks a wallet in the current
    // format.
    if (propertiesManager.getUserProperties().containsKey("wallet.id")) {
      return NOT_REQUIRED_MODE;
    }
    Debug("$$ C $$");
    Debug(" KEY= "+propertiesManager.getUserProperties().getProperty("wallet.key"));
    // A non-empty wallet.key without a wallet.id marks an older wallet whose entries must be
    // imported.
    if (propertiesManager.getUserProperties().getProperty("wallet.key").length()>0) {
      Debug("$$ D $$");
      return  IMPORT_MODE;
    } else {
      Debug("$$ E $$");
      return  NO_IMPORT_MODE;
    }
  }

  private static char lowHexDigit(byte value)
  {
    // Masks the low four bits, and Character.forDigit with radix 16 gives a lowercase hex digit:
    // for the byte 0xA7 it gives '7'.
    return Character.forDigit(value & 0xF, 16);
  }

  private static char highHexDigit(byte value) {
    // The byte is sign-extended when it is promoted to int, and the mask after the shift removes
    // those extra bits: for 0xA7 (-89) the result is 0xA, which gives 'a'.
    return Character.forDigit(value >>> 4 & 0xF, 16);
  }

  private static String toHex(byte[] bytes)
  {
    // Two characters per byte, high nibble first; for example {0x0F, 0xA0} becomes "0fa0".
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      builder.append(highHexDigit(bytes[i]));
      builder.append(lowHexDigit(bytes[i]));
    }

    return builder.toString();
  }

  /**
   * Gets the property, opening the wallet if needed.
   * 
   * @param propertyName
   *            the property name
   * @return the property
   */
  public String getProperty(String propertyName) {
    // Calls initWallet first, so this lookup can create or open the wallet. It returns null when
    // opening reports failure, when the alias is absent, or when reading fails.
    String propertyValue = null;
    String slt = "";
    try {
      if (initWallet(false) != 0) {
        return null;
      }
      OracleSecretStore secretStore = this.wallet.getSecretStore();
      if (secretStore.containsAlias(propertyName)) {
        propertyValue = new String((secretStore.getSecret(propertyName)));
        Debug("DaWallet.getProperty with maskString():  " + propertyName + "= "
            + StringUtils.maskString(propertyValue));
      }
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00004"), e);
    }

    return propertyValue;
  }

  /**
   * Gets the property.
   * 
   * @param targetType
   *            the target type
   * @param targetName
   *            the target name
   * @param propertyName
   *            the property name
   * @return the property
   */
  public String getProperty(String targetType, String targetName, String propertyName) {
    String propertyValue = null;
    try {
      // Does not call initWallet, so it returns null until some other call has opened the wallet.
      if (!this.walletOpen) {
        return null;
      }

      OracleSecretStore secretStore = this.wallet.getSecretStore();
      Enumeration alias = secretStore.internalAliases();
      String property = null;

      String password = null;

      int ctr = 0;

      // Walks every alias only to write debug output; the lookup itself uses the composed alias
      // below.
      while (alias.hasMoreElements()) {
        property = new String((String) alias.nextElement());
        password = new String((secretStore.getSecret(property)));
        ctr++;
        Debug("DBI_USER_DA" + ctr + "='" + property + "'");
        Debug("DBI_PASS_DA" + ctr + "=\"" + StringUtils.maskString(password) + "\"");
      } // end loop

      // Composed alias, for example targetType "db", targetName "orcl" and propertyName "user"
      // give "db##orcl##user".
      String fqPropertyName = targetType + "##" + targetName + "##" + propertyName;
      if (secretStore.containsAlias(fqPropertyName)) {
        propertyValue = new String((secretStore.getSecret(fqPropertyName)));
      }

      Debug("****==== Alias: " + fqPropertyName + " pwd= " + secretStore.getSecret(fqPropertyName));

    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00004"), e);
    }

    return propertyValue;
  }

  /**
   * Gets the property.
   * 
   * @param targetType
   *            the target type
   * @param targetName
   *            the target name
   * @param propertyList
   *            the property list
   * @return the property
   */
  public HashMap getProperties(String targetType, String targetName, List propertyList) {
    HashMap hashMap = new HashMap();

    // Returns an empty map for a missing or empty target and when the wallet has not been opened,
    // because this method does not call initWallet.
    if ((targetType == null) || (targetName == null) || (targetType.length() == 0)
        || (targetName.length() == 0)) {
      return hashMap;
    }

    if (!this.walletOpen) {
      return hashMap;
    }

    OracleSecretStore secretStore;
    try {
      secretStore = this.wallet.getSecretStore();
    } catch (Exception e) {
      logger.severe("Problem during wallet read: " + e.getMessage() + " with stack: "
          + e.getStackTrace()[0].getMethodName());
      return hashMap;
    }

    for (String propertName : (List<String>) propertyList) {
      String fqPropertyName = targetType + "##" + targetName + "##" + propertName;
      try {
        if (secretStore.containsAlias(fqPropertyName)) {
          String pv = new String((secretStore.getSecret(fqPropertyName)));
          // The result is keyed by the short property name; names that have no entry are left out,
          // and a read failure for one name is logged and skipped.
          hashMap.put(propertName, pv);
        }
      } catch (Exception e) {
        this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00004"), e);
      }
    }

    return hashMap;
  }

  /**
   * Sets the property.
   * 
   * @param propertyName
   *            the property name
   * @param propertyValue
   *            the property value
   * @return the int
   */
  public int setProperty(String propertyName, String propertyValue) {
    // toCharArray returns a new array, so the zeroing done by the char[] overload never touches
    // the caller's String.
    return setProperty(propertyName, propertyValue.toCharArray());
  }

  /**
   * Sets the property.
   * 
   * @param propertyName
   *            the property name
   * @param propertyValue
   *            the property value
   * @return the int
   */
  public int setProperty(String propertyName, char[] propertyValue) {
    int retVal = -1;
    try {
      if (initWallet(false) != 0) {
        Debug("Failed Opening Wallet in setProp");
        return -1;
      }

      OracleSecretStore secretStore = this.wallet.getSecretStore();

      // An existing alias is overwritten; the check only adds a debug note.
      if (secretStore.containsAlias(propertyName)) {
        Debug("Property value for " + propertyName + " already exists." + "Overwrite the old value");
      }
      secretStore.setSecret(propertyName, propertyValue);
      // Clears the caller's array once the value is in the store. If an earlier step throws, the
      // array is left as it was.
      Arrays.fill(propertyValue, '\000');

      this.wallet.setSecretStore(secretStore);

      // The change reaches the file only through save; retVal becomes 0 only after the save
      // succeeds.
      this.wallet.save();
      Debug("After oracleWallet.save");

      retVal = 0;
       } catch (Exception e) {
      Debug("In SetProp Exception, retVal=" + retVal);
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00009"), e);
    }
    return retVal;
  }

  /**
   * Gets the SSH key.
   * 
   * @param daBasePath
   *            the da base path
   * @return the SSH key
   */
  protected StringBuilder getSSHKey(String daBasePath) {
    // Returns the base64 body of a PEM private key, joined without line breaks, or an empty
    // builder when no acceptable key is found or reading fails. The source is tried in this order:
    // wallet.privatekey as a readable file path, then that property's value itself as the first
    // line, then DA_HOME/config/da.id.
    Debug("--Begin getSSHKey");
    StringBuilder sb = new StringBuilder();
    StringBuilder acc = new StringBuilder();
    
    BufferedReader br = null;
    try {
      String loc = this.propertiesManager.getDaProperties().getProperty("wallet.privatekey");
      Debug("...PM wallet.privatekey privKey=" + loc);

      StringBuilder line = null;

      File idLoc;
      if (StringUtils.notEmpty(loc) && new File(loc).canRead()) {
        br = new BufferedReader(new FileReader(loc));
        line = new StringBuilder(br.readLine());
      } else if (StringUtils.notEmpty(loc)) {
        line = new StringBuilder(loc);
      } else {
        idLoc = new File(daBasePath + "/config/" + "da.id");
        if (idLoc.canRead()) {
          Debug("Wallet.id @ location= " + daBasePath + "/config/" + "da.id");
          br = new BufferedReader(new FileReader(daBasePath + "/config/" + "da.id"));
          line = new StringBuilder(br.readLine());
        } else {
          Debug("If no ssh files files, returning acc=" + acc);
          return acc;
        }
      }

      // The first line must be a BEGIN ... PRIVATE KEY header; otherwise an empty builder is
      // returned and the caller keeps its default seed.
      String s3 = "^-----BEGIN.*PRIVATE KEY-----$";
      if (!matchesPattern(s3, line)) {
        line = new StringBuilder();
        return line;
      }
      line = new StringBuilder(br.readLine());
      // An encrypted key must carry a Proc-Type line, then a DEK-Info line, then a blank line
      // before the body; any deviation gives an empty result.
      s3 = "^Proc-Type: 4,ENCRYPTED";
      if (matchesPattern(s3, line)) {
        line = new StringBuilder(br.readLine());
        s3 = "^DEK-Info:";
        if (!matchesPattern(s3, line)) {
          line = new StringBuilder();
          return line;
        }
        line = new StringBuilder(br.readLine());
        if (line.length() > 0) {
          // a blank line must follow the DEK-Info header
          line = new StringBuilder();
          return line;
        }
      }

      while (br.ready()) {
        line = new StringBuilder(br.readLine());
        s3 = "^([a-zA-Z0-9_]|\\/|\\+)*$";

        // A body line of exactly 64 allowed characters (letters, digits, underscore, slash, plus)
        // is appended and reading goes on.
        if ((matchesPattern(s3, line)) && (line.length() == 64)) {
          acc.append(line);
        } else {
          // Any other line that fits the alphabet, with optional = or == padding, is treated as
          // the last body line: it is appended and the loop ends. An empty line also matches here,
          // so a blank line ends the body. Lines that fit neither pattern are skipped.
          s3 = "^([a-zA-Z0-9_]|\\/|\\+)*(=|==)?$";
          if (!matchesPattern(s3, line)) {
            continue;
          }
          acc.append(line);
          break;
        }
      }
      
      line = new StringBuilder(br.readLine());
      // Only DSA or RSA footers are accepted. A matching body followed by any other line still
      // gives an empty result, which falls back to the host-based seed.
      s3 = "^-----END\\s(DSA|RSA)\\sPRIVATE KEY-----$";
      
      if (!matchesPattern(s3, line)) {
        line = new StringBuilder();
        return line;
      }
      
    } catch (Exception m) {
      
      Debug("WARNING:No valid id file.");
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00006"), m);
      return new StringBuilder();
      
    }
    Debug("Valid id file, returns: " + StringUtils.maskString(acc.toString()));
    return acc;

  }

  /**
   * Removes the property.
   * 
   * @param propertyName
   *            the property name
   * @return the int
   */
  public int removeProperty(String propertyName) {
    int retVal = -1;
    try {
      // Opens or creates the wallet first; -1 means the open reported failure or an exception was
      // logged.
      if (initWallet(false) != 0) {
        Debug("Failed Opening Wallet in removeProperty");
        return -1;
      }

      OracleSecretStore secretStore = this.wallet.getSecretStore();

      if (secretStore.containsAlias(propertyName)) {
        Debug("Found property value for " + propertyName + " exists." + " Removing the old value");
        secretStore.deleteSecret(propertyName);

        this.wallet.setSecretStore(secretStore);

        this.wallet.save();
        Debug("After oracleWallet.save");

        // Both removing an entry and finding it absent count as success and return 0; the file is
        // saved only when something was removed.
        retVal = 0;
      } else {
        Debug("Property " + propertyName + " does not exist in the Wallet. " + "No need to remove it.");
        retVal = 0;
      }
    } catch (Exception e) {
      Debug("In removeProperty Exception, retVal=" + retVal);
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00009"), e);
    }
    return retVal;
  }

  /**
   * Sets the property.
   * 
   * @param targetType
   *            the target type
   * @param targetName
   *            the target name
   * @param propertyName
   *            the property name
   * @param propertyValue
   *            the property value
   * @return the int
   */
  public int setProperty(String targetType, String targetName, String propertyName, char[] propertyValue) {
    int retVal = -1;
    // Rejects a null or empty target before opening anything, so no wallet is created for such a
    // call.
    if ((targetType == null) || (targetName == null) || (targetType.length() == 0)
        || (targetName.length() == 0)) {
      Debug("setProperty: null or empty targetType/targetName");
      return retVal;
    }

    try {
      if (initWallet(false) != 0) {
        return -1;
      }

      OracleSecretStore secretStore = this.wallet.getSecretStore();
      String fqPropertyName = targetType + "##" + targetName + "##" + propertyName;
      if (secretStore.containsAlias(fqPropertyName)) {
        Debug("Property value for " + fqPropertyName + " already exists." + "Overwrite the old value");
      }
      secretStore.setSecret(fqPropertyName, propertyValue);
      // The caller's array is zeroed after storing, as in the two-argument overload.
      Arrays.fill(propertyValue, '\000');

      this.wallet.setSecretStore(secretStore);
      this.wallet.save();

      retVal = 0;
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00009"), e);
    }
    return retVal;
  }

  /**
   * Sets the properties.
   * 
   * @param targetType
   *            the target type
   * @param targetName
   *            the target name
   * @param properties
   *            the properties
   * @return the int
   */
  public int setProperties(String targetType, String targetName, HashMap properties) {
    int retVal = -1;
    // A null or empty map is rejected along with bad target values, and -1 is returned without
    // touching the wallet.
    if ((targetType == null) || (targetName == null) || (targetType.length() == 0)
        || (targetName.length() == 0) || (properties == null) || (properties.isEmpty())) {
      Debug("setProperties: null or empty targetType/targetName or empty porperty list");
      return retVal;
    }
    if (initWallet(false) != 0) {
      return -1;
    }
    OracleSecretStore secretStore;
    try {
      secretStore = this.wallet.getSecretStore();
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00009"), e);
      return retVal;
    }
    for (String propertyName : (Set<String>) properties.keySet()) {
      // Values must be char[]; any other type throws ClassCastException, which is not caught in
      // this method.
      char[] propertyValue = (char[]) properties.get(propertyName);
      String fqPropertyName = targetType + "##" + targetName + "##" + propertyName;
      try {
        if (secretStore.containsAlias(fqPropertyName)) {
          this.logger.severe("Property value for " + fqPropertyName + " already exists. Overwrite the old value");
        }
        secretStore.setSecret(fqPropertyName, propertyValue);
      } catch (Exception e) {
        this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00009"), e);
      }
      // Each value is zeroed whether or not its setSecret call succeeded.
      Arrays.fill(propertyValue, '\000');
    }
    try {
      this.wallet.setSecretStore(secretStore);
      // All entries are saved together once; 0 means this save succeeded, even if some single
      // entries failed and were only logged.
      this.wallet.save();
      retVal = 0;
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-00009"), e);
    }
    return retVal;
  }

  /**
   * Contains property.
   * 
   * @return the string
   */
  public String showContents() {
    String masterList = "";
    try {
      if (!this.walletOpen) {
        return masterList;
      }

      OracleSecretStore secretStore = this.wallet.getSecretStore();
      // Gives the alias names in List.toString form, such as "[a, b]"; it returns an empty string
      // when the wallet is not open.
      masterList = Collections.list(secretStore.internalAliases()).toString();
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-000010"), e);
    }
    return masterList;
  }

  /**
   * Contains property.
   * 
   * @param propertyName
   *            the property name
   * @return true, if successful
   */
  public boolean isPropertyExist(String propertyName) {
    try {
      // Does not call initWallet, so false can mean either that the alias is absent or that the
      // wallet is not open.
      if (!this.walletOpen) {
        return false;
      }

      OracleSecretStore secretStore = this.wallet.getSecretStore();
      return secretStore.containsAlias(propertyName);
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-000010"), e);
    }
    return false;
  }

  /**
   * Contains property.
   * 
   * @param targetType
   *            the target type
   * @param targetName
   *            the target name
   * @param propertyName
   *            the property name
   * @return true, if successful
   */
  public boolean isPropertyExist(String targetType, String targetName, String propertyName) {
    if ((targetType == null) || (targetName == null) || (targetType.length() == 0)
        || (targetName.length() == 0)) {
      Debug("isPropertyExist: null or empty targetType/targetName");
      return false;
    }
    try {
      // Uses the same ## alias form as the three-argument getProperty and setProperty.
      if (!this.walletOpen) {
        return false;
      }

      String fqPropertyName = targetType + "##" + targetName + "##" + propertyName;
      OracleSecretStore secretStore = this.wallet.getSecretStore();
      return secretStore.containsAlias(fqPropertyName);
    } catch (Exception e) {
      this.logger.log(Level.SEVERE, this.propertiesManager.getTranslatedError("DA_WALLET-000010"), e);
    }
    return false;
  }

  /**
   * Reset wallet store. --- Upgrading wallet
   * 
   * @return true, if successful
   */
  public boolean resetWalletStore() {
    PropertiesManager pm = PropertiesManager.getInstance();

    boolean retVal = false;
    // Deletes the wallet file so that a new one can be created; a missing file counts as success,
    // and a file that cannot be written gives false.
    File file = new File(this.walletDir + "ewallet.p12");
    if (!file.exists()) {
      retVal = true;
    } else if ((file.exists()) && (file.canWrite())) {
      try {
        OsUtils.deleteFile(this.walletDir + "ewallet.p12");
        retVal = true;
        // Marks the wallet closed only when the file was actually deleted, so the next initWallet
        // goes through creation again.
        this.walletOpen = false;
      } catch (Exception e) {
        this.logger.log(Level.SEVERE, pm.getTranslatedError("DA_WALLET-000007"), e);
      }
    } else if ((file.exists()) && (!file.canWrite())) {
      retVal = false;
    }

    // After a successful reset, wallet.key is blanked so that determineUpgradeMode does not report
    // IMPORT for the new wallet; if that write fails, the result becomes false.
    if ((retVal) && (!pm.addUserProperty("wallet.key", ""))) {
      retVal = false;
      this.logger.log(Level.SEVERE, pm.getTranslatedError("DA_WALLET-00007"));
    }
    return retVal;
  }

  /**
   * Generate random key.
   * 
   * @param keyLength
   *            the key length
   * @return the char[]
   */
  public static char[] generateRandomKey(int keyLength) {
    String salt = null;

    char[] psw = null;

    // The current time in milliseconds plus a SecureRandom long; the long addition wraps on
    // overflow, so the sum can be negative, and its decimal text then starts with '-'.
    long rand = new Date().getTime() + new SecureRandom().nextLong();
    Long randLong = new Long(rand);
    if (randLong != null) {
      salt = randLong.toString();
    }
    if (salt != null) {
      // StringUtils.getFixedLengthStr fits that decimal text to keyLength characters.
      psw = StringUtils.getFixedLengthStr(salt, keyLength).toCharArray();
    }
    return psw;
  }

  /**
   * Gets the host name2.
   * 
   * @return the host name2
   */
  private String getHostName2() {
    // Picks the interface with the highest score only to decide whether any interface has
    // addresses; the returned name always comes from InetAddress.getLocalHost. It returns "" when
    // no interface has an address or when any exception occurs. The result feeds the default seed,
    // so a changed host name changes the derived password.
    Enumeration<NetworkInterface> nets = null;
    NetworkInterface netint = null;
    String localFace = "";
    String hst = "";
    String hst2 = "";
    String displayName = "";
    int strl = 0;
    int thisi = 0;

    try {
      nets = NetworkInterface.getNetworkInterfaces();
      while (nets.hasMoreElements()) {
        netint = nets.nextElement();
        displayName = netint.getDisplayName();
        if ((netint.getInetAddresses()).hasMoreElements()) {
          Debug(("getHost I/F: " + displayName));
          // The score is the display name length, doubled when LOOPBACK appears after the first
          // character and halved when VIRTUAL does; for example "Software Loopback Interface 1"
          // has 29 characters, LOOPBACK at index 9, and scores 58.
          thisi = displayName.length();
          if (displayName.toUpperCase().indexOf("LOOPBACK") > 0) {
            thisi = thisi * 2;
          } else if (displayName.toUpperCase().indexOf("VIRTUAL") > 0) {
            thisi = (int) (thisi / 2.0);
          }

          // Only a strictly higher score replaces the current choice, so on a tie the first
          // interface listed is kept.
          if (thisi > strl) {
            localFace = displayName;
            hst = InetAddress.getLocalHost().getHostName();
            strl = thisi;
          }
        }
      }
      Debug("getHost: I/F picked up:" + localFace);
    } catch (Exception e) {
      // ignore
      return "";
    }

    Debug("getHost: returning hst: " + hst);
    return hst;
  }

  /**
   * Matches pattern.
   * 
   * @param regex
   *            the regex
   * @param input
   *            the input
   * @return true, if successful
   */
  private static boolean matchesPattern(String regex, StringBuilder input) {
    // Each mask keeps its flag's own value (MULTILINE is 0x8, DOTALL is 0x20), so the flags are
    // MULTILINE and DOTALL together.
    int flags = (0x8 & Pattern.MULTILINE) | (0x20 & Pattern.DOTALL);
    Pattern p2 = Pattern.compile(regex, flags);

    Matcher m = p2.matcher(input);
    // find accepts a match anywhere in the input, so only the ^ and $ anchors in the callers'
    // patterns force a match of the whole line.
    return m.find();
  }
}
