package zenvatia.util.password;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import zenvatia.util.crypt.SecurityProviderLoader;
import zenvatia.util.debug.Debug;

/**
 * Class EncryptedProperties Encapsulates the Properties object with the
 * capability to Encrypt and Decrypt itself into and from a Password-Based
 * Encrypted (PBE) file.
 *
 */
public class EncryptedProperties extends Properties {

  private static final String PASSWORD_PROMPT =
  "Enter master startup password: ";
  private static final String NEW_PASSWORD_PROMPT =
  " Enter new startup password: ";
  private static final String NEW_PASSWORD_PROMPT_COMFIRM =
  "Re-enter new startup password: ";
  private static final String CONFIRM_PROMPT =
  "Set the new startup password to: ";
  private static final String ARE_YOU_SURE = ", are you sure? [yes/no]: ";

  protected transient char[] password;
  protected transient File encryptedFile;
  protected transient byte[] salt;

  private static String ENC_ALGORITHM = "PBEWithMD5AndDES";
  private static String JCE_PROVIDER = "SunJCE";
  private static String TRIPLE_DES_JCE_PROVIDER = "JsafeJCE";
  private static String TRIPLE_DES_ENC_ALGORITHM = "DESede/CBC/PKCS5Padding";

  // PBE iteration count and the desired key length in bits
  protected transient int pbeIterationCount = 1000;
  protected transient int desiredKeyLen = 192;

  /**
   * Static setup block: loads the crypto providers.
   */
  static {
    // Providers must be registered before any lookup by provider name; an unregistered name makes
    // getInstance throw NoSuchProviderException.
    SecurityProviderLoader.loadCryptoProviders();
  }

  private static final long serialVersionUID = -5513185896416625809L;

  /**
   * Constructor EncryptedProperties().
   *
   * @param    delegateForSuperclass    delegate the properties in superclass
   * @param    encryptedFile            the encrypted properties file handle
   * @param    pwd                      password from command line
   */
  public EncryptedProperties(Properties delegateForSuperclass,
                             File encryptedFile, String pwd)
      throws IOException, InvalidKeyException, GeneralSecurityException {
    super();
    // File entries are added after the delegate's, so a key present in both takes the file's
    // value.
    putAll(delegateForSuperclass);
    // pwd must not be null. A supplied password skips the prompt only for the triple-DES load.
    this.password = pwd.toCharArray();
    loadFromFile(encryptedFile);
  }

  /**
   * Constructor EncryptedProperties().
   *
   * @param    delegate
   * @param    encryptedFile
   *
   */
  public EncryptedProperties(Properties delegate, File encryptedFile)
      throws IOException, InvalidKeyException, GeneralSecurityException {
    super();
    putAll(delegate);
    loadFromFile(encryptedFile);
  }

  /**
   * Constructor EncryptedProperties().
   *
   * @param   encryptedFile   the file name of the encrypted properties file
   * @param   pwd             password from command line
   */
  public EncryptedProperties(File encryptedFile, String pwd)
      throws IOException, InvalidKeyException, GeneralSecurityException {
    super();
    this.password = pwd.toCharArray();
    loadFromFile(encryptedFile);
  }

  /**
   * Constructor EncryptedProperties().
   *
   * @param   encryptedFile   the file name of the encrypted properties file
   */
  public EncryptedProperties(File encryptedFile) throws IOException,
      InvalidKeyException, GeneralSecurityException {
    super();
    // With no password given, loading prompts on standard output.
    loadFromFile(encryptedFile);
  }

  /**
   * Method loadFromFile
   *
   * @param    encryptedFile       the encrypted properties file handle
   *
   */
  protected void loadFromFile(File encryptedFile) throws IOException,
      InvalidKeyException, GeneralSecurityException {
    // The triple-DES format is tried first, and any exception, including a wrong password, falls
    // back to the old DES format. The password is cleared so the old-format load always prompts,
    // even when one was passed to the constructor.
    try {
      loadFromTripleDESFile(encryptedFile);
    } catch (Exception e) {
      password = null;
      loadFromDESFile(encryptedFile);
    }
  }

  /**
   * Method loadFromDESFile
   *
   * @param   encryptedFile   the encrypted properties file handle
   *
   */
  protected void loadFromDESFile(File encryptedFile) throws IOException,
      InvalidKeyException, GeneralSecurityException {

    this.encryptedFile = encryptedFile;

    if (this.encryptedFile.exists()) {

      try {
        // The old format is a single SealedObject with no salt in front of it.
        ObjectInputStream in =
            new ObjectInputStream(new FileInputStream(this.encryptedFile));

        SealedObject seal = (SealedObject) in.readObject();

        in.close();

        System.out.println("Converting old configuration file, please confirm password:\n");

        // convert old configuration file
        SecretKey secretKey = getEncryptionKey(false);
        Properties props = (Properties) seal.getObject(secretKey,
            JCE_PROVIDER);

        // Old-format entries live only in memory; the file stays in the old format until save()
        // rewrites it in the triple-DES layout.
        this.putAll(props);

      } catch (ClassNotFoundException cnf) {
        throw new IOException(cnf.toString());
      }
      catch ( IOException iex ){
        System.out.println ( "Error loading encrypted properties (probable incorrect password)\n");
        System.out.println ( "Failed, reason is: " + iex.toString());
        if (Debug.isActive()) {
        	iex.printStackTrace(Debug.getPrintStream());
        }
        // Read failures end the process here instead of reaching the caller.
        System.exit(0);
      }
    }
  }

  /**
   * Method loadFromTripleDESFile
   *
   * @param   encryptedFile   the encrypted properties file handle
   *
   */
  protected void loadFromTripleDESFile(File encryptedFile) throws IOException,
      InvalidKeyException, GeneralSecurityException {
    this.encryptedFile = encryptedFile;
    if (this.encryptedFile.exists()) {

      try {
        ObjectInputStream in =
            new ObjectInputStream(new FileInputStream(encryptedFile));

        // read out the salt first
        salt = new byte[8];
        // The salt must be read before the password prompt. With salt non-null, getTripleDESKey
        // derives the key from the stored salt instead of generating a new one.
        in.read(salt);

        SealedObject seal = (SealedObject) in.readObject();

        // prompt for the password
        SecretKey secretKey = getTripleDESKey(false);

        // The cipher parameters stored in the SealedObject at save time, including the IV, are
        // used here, so the file holds no separate IV.
        Properties props = (Properties) seal.getObject(secretKey,
            TRIPLE_DES_JCE_PROVIDER);

        in.close();

        this.putAll(props);

      } catch (ClassNotFoundException cnf) {
        throw new IOException(cnf.toString());
      }
      catch ( IOException iex ){
        iex.printStackTrace();
        throw iex;
      }
    }
  }

  /**
   * Method save.  saves the properties to the associated encrypted file
   *
   * @throws IOException        Error saving properties file
   *
   */
  public void save() throws IOException, GeneralSecurityException {
    // Encrypting clears the password, so every save asks for and confirms a password, which may
    // differ from the one used to load. A salt read from the file is kept.
    Cipher pbeCipher = getTripleDESCipher(Cipher.ENCRYPT_MODE);

    // Password, file and salt are transient, so only the property entries end up inside the sealed
    // data.
    SealedObject sealedObj = new SealedObject(this, pbeCipher);

    // the file is opened only once the properties are sealed, so a failed
    // password prompt or cipher setup leaves the stored file as it was
    ObjectOutputStream output =
        new ObjectOutputStream(new FileOutputStream(encryptedFile));
    try {
      // firstly write out the salt, then write out encrypted props
      output.write(salt);
      output.writeObject(sealedObj);
    } finally {
      output.close();
    }
  }

  private SecretKey getTripleDESKey(boolean confirm) throws IOException,
      GeneralSecurityException {
    getPassword(confirm);

    // Generate a salt if does not have one
    if (salt == null) {
      salt = new byte[8];
      SecureRandom ranNum = new SecureRandom();
      ranNum.nextBytes(salt);
    }

    // 192 bits is 24 bytes, the DESede key size, with 1000 iterations unless pbeIterationCount is
    // changed.
    return PKCS5V2PBE.generateKey(password, salt, pbeIterationCount, desiredKeyLen);
  }

  protected SecretKey getEncryptionKey(boolean confirm) throws
      IOException, GeneralSecurityException {
    getPassword(confirm);

    SecretKeyFactory keyFactory =
        SecretKeyFactory.getInstance(ENC_ALGORITHM, JCE_PROVIDER);

    // The old-format key carries only the password; salt and iteration count come from the
    // parameters stored with the SealedObject.
    PBEKeySpec pbeKeySpec = new PBEKeySpec(password);

    return keyFactory.generateSecret(pbeKeySpec);
  }

  /**
   * Method getPassword
   *
   * @param   confirm         confirm  password?
   *
   * @throws  IOException
   * @throws  GeneralSecurityException
   *
   */
  private void getPassword(boolean confirm) throws IOException,
      GeneralSecurityException {
    if (this.password == null) {
      if (confirm) {

        // Loops until setNewPassword accepts two matching, non-empty entries, with no limit on
        // attempts.
        while (this.password == null) {
          setNewPassword();
        }

      } else {
        // prompt only
        this.password =
          getEncryptionPassword(PASSWORD_PROMPT + encryptedFile.toString() + ":\n");
      }
    }
  }

  /**
   * Method setNewPassword
   *
   *
   * @throws IOException
   *
   */
  public void setNewPassword() throws IOException {
    char[] tempPassword1 = null;
    char[] tempPassword2 = null;

    // prompt and confirm
    tempPassword1 = getEncryptionPassword(NEW_PASSWORD_PROMPT);
    tempPassword2 = getEncryptionPassword(NEW_PASSWORD_PROMPT_COMFIRM);

    // Length is checked before emptiness, so two empty entries are reported as zero length and
    // entries of different length as not matched.
    if (tempPassword1.length != tempPassword2.length) {
      System.out.println("Warning: password not matched! Please try again.\n");
      return;
    }

    if (tempPassword1.length == 0) {
      System.out.println("Warning: password length is zero! Please try again.\n");
      return;
    }

    for (int ix = 0; ix < tempPassword1.length; ix++) {
      if (tempPassword1[ix] != tempPassword2[ix]) {
        System.out.println("Warning: password not matched! Please try again.\n");
        return;
      }

    }

    // Only an accepted entry is stored; after any warning the password stays null, which keeps the
    // caller's loop going.
    this.password = tempPassword1;
    System.out.println("");
  }

  /**
   * Method getEncryptionPassword
   *
   * @param    prompt              a  String
   *
   * @return   a char[]
   *
   * @throws  IOException
   *
   */
  protected char[] getEncryptionPassword(String prompt) throws IOException {
    System.out.print(prompt);

    return InputEraser.readLine().toCharArray();
  }

  /**
   * Method getCipher
   *
   * @param    mode                a  int
   *
   * @return   a Cipher
   *
   * @throws  IOException
   * @throws  GeneralSecurityException
   *
   */
  protected Cipher getCipher(int mode) throws IOException,
      GeneralSecurityException {
    // 8-byte Salt
    salt = new byte[8];

    // Each call makes a fresh random 8-byte salt, replacing any salt read from the file, and
    // prompts with confirmation when no password is held.
    Cipher pbeCipher = Cipher.getInstance(ENC_ALGORITHM, JCE_PROVIDER);

    SecureRandom ranNum = new SecureRandom();
    ranNum.nextBytes(salt);

    AlgorithmParameterSpec parameterSpec = new PBEParameterSpec(salt,
        pbeIterationCount);

    pbeCipher.init(mode, getEncryptionKey(true), parameterSpec);

    return pbeCipher;
  }

  private Cipher getTripleDESCipher(int mode) throws IOException,
      GeneralSecurityException {
    IvParameterSpec ivParameterSpec = null;

    if (mode == Cipher.ENCRYPT_MODE) {
      // random IV; the password is asked for again

      byte[] iv = new byte[8];
      // 8 bytes is the 64-bit DESede block size, the IV length CBC needs.
      SecureRandom random = new SecureRandom();
      random.nextBytes(iv);
      ivParameterSpec = new IvParameterSpec(iv);
      this.password = null;
    }

    Cipher pbeCipher = Cipher.getInstance(TRIPLE_DES_ENC_ALGORITHM,
        TRIPLE_DES_JCE_PROVIDER);

    SecretKey sKey = getTripleDESKey(true);

    if (mode == Cipher.ENCRYPT_MODE) {

      // encrypt then
      pbeCipher.init(mode, sKey, ivParameterSpec);

    } else {
      // decrypt then
      pbeCipher.init(mode, sKey);
    }

    return pbeCipher;
  }
}
