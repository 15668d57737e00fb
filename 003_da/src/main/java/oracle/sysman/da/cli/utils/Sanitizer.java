/*
 * Copies a tree of Java source files, rewriting each file so that Debug(...); statements in code
 * become a bare ";" and commented-out System.out.println(...); or Debug(...); statements inside
 * comments are dropped, with all other text kept. sanitizeDir walks the source tree and pairs each
 * directory or .java file with a path in the target tree. sanitizeFile reads one file, runs
 * sanitizeString on it and writes the result. sanitizeString first fills tokenList through
 * tokenize; sanitizeCode then walks that list with the shared cursor pos, handing off to
 * processDebug, processComment, processQuote and processParen, which all advance the same cursor
 * and append to a StringBuilder. Because tokenList and pos are instance fields, one instance can
 * sanitize only one string at a time.
 */
package oracle.sysman.da.cli.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import oracle.sysman.da.utils.StringUtils;

public class Sanitizer {

  /**
   * DEBUG flag for result notifications/output in sanitize methods.
   */
  public static boolean DEBUG = true;

  public static String FS = System.getProperty("file.separator");

  /**
   * Special case debug output method for sanitize methods.
   * 
   * @param msg
   */
  private static void debugLog(String msg) {
    if (DEBUG) {
      System.out.println(msg);
    }
  }

  /**
   * Only '\n' counts as a line end; tokenize treats a '\r' as ordinary whitespace.
   */
  private static boolean isNewline(char c) {
    if ((c) == ('\n')) {
      return true;
    } else {
      return false;
    }
  }

  enum TokenType {
    BACKSLASH, BDQUOTE, BSQUOTE, DQUOTE, EOL, LPAREN, M1COMMENT, M2COMMENT, RPAREN, SEMICOLON, SCOMMENT, SPACE, SQUOTE, ATOM;

    public static TokenType[] valuesCopy() {
      return values().clone();
    }

    public static TokenType byName(String name) {
      return Enum.valueOf(TokenType.class, name);
    }
  }

  /**
   * Holds one token; line is the 1-based source line on which the token starts.
   */
  class Token {
    public final TokenType type;
    public final String text;
    public final int line;

    public Token(TokenType _type, String _text, int _line) {
      type = _type;
      text = _text;
      line = _line;
    }

    /**
     * True only for an ATOM whose text equals x exactly, so the identifier ATOM "DebugX" does not
     * match "Debug".
     */
    public boolean matchesAtom(String x) {
      if (type.equals(TokenType.ATOM) && x.equals(text))
        return true;
      else
        return false;
    }

    public boolean isType(TokenType t) {
      if (type.equals(t))
        return true;
      else
        return false;
    }

    /**
     * Examine token an add appropriate content to input StringBuilder
     * 
     * @param sb
     */
    public void appendTo(StringBuilder sb) {
      if (isType(TokenType.EOL)) {
        sb.append("\n");
      } else {
        sb.append(text);
      }
    }

    /**
     * Return string representation of token.
     */
    @Override
    public String toString() {
      if (this.type == TokenType.ATOM) {
        return "ATOM<" + text + ">";
      } else {
        return this.type.toString();
      }
    }

    /**
     * @return the type
     */
    public TokenType getType() {
      return type;
    }

    public int getLine() {
      return line;
    }
  }

  /**
   * Returns the longest run of Java identifier characters from start; digits count, so "9ab" is
   * one run. tokenize calls it only when the character at start qualifies, so the result is never
   * empty and the cursor always moves forward.
   */
  private String readIdentifier(String s, int start) {
    final int n = s.length();
    int i = start;
    while (i < n) {
      if (Character.isJavaIdentifierPart(s.charAt(i))) {
        i++;
      } else {
        break;
      }
    }
    return s.substring(start, i);
  }

  /**
   * Collects whitespace other than '\n', so a newline always becomes its own EOL token; for "
   * \tx" from 0 it returns the three characters before x.
   */
  private static String readWhitespace(String s, int start) {
    final int n = s.length();
    int i = start;
    while (i < n) {
      if (Character.isWhitespace(s.charAt(i)) && !isNewline(s.charAt(i))) {
        i++;
      } else {
        break;
      }
    }
    return s.substring(start, i);
  }

  /**
   * Filled by tokenize and read by every process method through the cursor pos; sanitizeString
   * replaces it with a fresh list before each run.
   */
  private ArrayList<Token> tokenList = null;

  /**
   * Examine source text and return list of tokens.
   * 
   * @param source
   * 
   * @return
   */
  private ArrayList<Token> tokenize(String source) {
    // Appends to the tokenList field rather than to a local list, so the field must already hold
    // an empty list, as sanitizeString arranges. Comment markers and quotes are emitted even
    // inside strings or comments, and the later walk decides what they mean. Example:
    // "x.Debug(1);" gives ATOM<x>, ATOM<.>, ATOM<Debug>, LPAREN, ATOM<1>, RPAREN, SEMICOLON.
    int lineno = 1;

    final int n = source.length();
    int i = 0;

    /**
     * Loop through source text.
     */
    while (i < n) {
      switch (source.charAt(i)) {
      case '(':
        tokenList.add(new Token(TokenType.LPAREN, "(", lineno));
        i++;
        break;
      case ')':
        tokenList.add(new Token(TokenType.RPAREN, ")", lineno));
        i++;
        break;
      case '/':
        i++;
        if (i < n) {
          if (source.charAt(i) == '*') {
            tokenList.add(new Token(TokenType.M1COMMENT, "/*", lineno));
            i++;
          } else if (source.charAt(i) == '/') {
            tokenList.add(new Token(TokenType.SCOMMENT, "//", lineno));
            i++;
          } else
            tokenList.add(new Token(TokenType.ATOM, "/", lineno));
        } else
          tokenList.add(new Token(TokenType.ATOM, "/", lineno));
        break;
      case '*':
        i++;
        if (i < n) {
          if (source.charAt(i) == '/') {
            tokenList.add(new Token(TokenType.M2COMMENT, "*/", lineno));
            i++;
          } else
            tokenList.add(new Token(TokenType.ATOM, "*", lineno));
        } else
          tokenList.add(new Token(TokenType.ATOM, "*", lineno));
        break;
      // Escape pairs stay single tokens, so in "\"" the middle quote does not close the string;
      // "\\" is one pair, so in "a\\" the final quote still closes it.
      case '\\':
        i++;
        if (i < n) {
          if (source.charAt(i) == '"') {
            tokenList.add(new Token(TokenType.BDQUOTE, "\\\"", lineno));
            i++;
          } else if (source.charAt(i) == '\'') {
            tokenList.add(new Token(TokenType.BSQUOTE, "\\'", lineno));
            i++;
          } else if (source.charAt(i) == '\\') {
            tokenList.add(new Token(TokenType.BACKSLASH, "\\\\", lineno));
            i++;
          } else
            tokenList.add(new Token(TokenType.ATOM, "\\", lineno));
        } else
          tokenList.add(new Token(TokenType.ATOM, "\\", lineno));
        break;
      case '"':
        tokenList.add(new Token(TokenType.DQUOTE, "\"", lineno));
        i++;
        break;
      case '\'':
        tokenList.add(new Token(TokenType.SQUOTE, "'", lineno));
        i++;
        break;
      case ';':
        tokenList.add(new Token(TokenType.SEMICOLON, ";", lineno));
        i++;
        break;
      default:
        if (isNewline(source.charAt(i))) {
          // Post-increment: the EOL token keeps the number of the line it ends, and tokens after
          // it get the next number.
          tokenList.add(new Token(TokenType.EOL, Character.toString(source.charAt(i)), lineno++));
          i++;
        } else if (Character.isWhitespace(source.charAt(i))) {
          String wht = readWhitespace(source, i);
          i += wht.length();
          tokenList.add(new Token(TokenType.SPACE, wht, lineno));
        } else if (!Character.isJavaIdentifierPart(source.charAt(i))) {
          tokenList.add(new Token(TokenType.ATOM, Character.toString(source.charAt(i)), lineno));
          i++;
        } else {
          String id = readIdentifier(source, i);
          i += id.length();
          tokenList.add(new Token(TokenType.ATOM, id, lineno));
        }
        break;
      }
    }
    return tokenList;
  }

  enum State {
    CODE, MCOMMENT, SCOMMENT;

    public static State[] valuesCopy() {
      return values().clone();
    }

    public static State byName(String name) {
      return Enum.valueOf(State.class, name);
    }
  }

  /**
   * Open left parenthesis found, need to find closing right parenthesis. Advances the token position.
   * 
   * @param state
   * @param isNotComment
   * @param sb
   * 
   * @return true if the closing parenthesis (followed by a semicolon when isNotComment is set) was found
   */
  private boolean processParen(State state, boolean isNotComment, StringBuilder sb) {

    // li and cl record the first and latest line consumed and feed only the debug messages. The
    // loop starts just after an opening parenthesis and copies tokens to sb until the matching
    // one; nested parentheses recurse with the semicolon check off, so only the outermost call
    // demands a trailing ';'.
    int li = 0, cl = 0;
    debugLog("processLparen.START");
    while (pos < tokenList.size()) {
      Token tt = tokenList.get(pos++);
      cl = tt.getLine();
      if (li == 0) {
        li = cl;
      }
      if (tt.isType(TokenType.RPAREN)) {
        tt.appendTo(sb);
        // The closing parenthesis must be followed, after optional SPACE tokens, by ';'. "Debug(x)
        // ;" matches, while "Debug(x).y();" returns false after consuming the '.'; consumed tokens
        // still go to sb so the caller can output them on failure.
        if (isNotComment) {
          while (pos < tokenList.size()) {
            Token t = tokenList.get(pos++);
            t.appendTo(sb);
            if (t.isType(TokenType.SPACE))
              continue;
            else if (t.isType(TokenType.SEMICOLON)) {
              debugLog("processLparen.END/1: " + li + "-" + cl);
              return true;
            } else {
              // NOTE: semicolon must follow any white space!
              return false;
            }
          }
          // Tokens ran out right after ')'; continue lets the outer loop end and fall through to
          // the end-of-input handling.
          continue;
        }
        debugLog("processLparen.END/2: " + li + "-" + cl);
        return true;
      } else if (tt.isType(TokenType.M2COMMENT) && state.equals(State.MCOMMENT)) {
        pos--;
        debugLog("processLparen.END/3: " + li + "-" + cl);
        return false;
      } else if (tt.isType(TokenType.EOL) && state.equals(State.SCOMMENT)) {
        // A line comment ended inside the parentheses. If the next line, after spaces, starts
        // another "//", the search goes on there, so a statement spread over several commented
        // lines is matched as a whole. The text read there goes to a scratch builder, since a
        // match drops it anyway.
        int opos = pos;
        // Look ahead for a following single line comment that may continue the statement
        while (pos < tokenList.size()) {
          Token t = tokenList.get(pos++);
          cl = t.getLine();
          if (t.isType(TokenType.SPACE))
            continue;
          else if (t.isType(TokenType.SCOMMENT)) {
            if (processParen(state, isNotComment, new StringBuilder())) {
              return true;
            } else {
              // Not closed there either: rewind to the end-of-line token
              pos = opos - 1;
              return false;
            }
          } else
            break;
        }

        // Any other next token also ends the search; the EOL is likewise left for processComment.
        pos = opos - 1;
        debugLog("processLparen.END/3b: " + li + "-" + cl);
        return false;
      } else if (tt.isType(TokenType.LPAREN)) {
        tt.appendTo(sb);
        // The result is not used; the inner call only has to consume through the matching ')'.
        processParen(state, false, sb);
      } else if (tt.isType(TokenType.DQUOTE) || tt.isType(TokenType.SQUOTE)) {
        tt.appendTo(sb);
        // Quoted text is copied through whole, so parentheses inside it are not counted.
        processQuote(state, tt.getType(), sb);
      } else {
        tt.appendTo(sb);
      }
    }
    // Running out of tokens without a match is tolerated inside a line comment; in code or a block
    // comment the whole process exits with status -1.
    if (state.equals(State.SCOMMENT)) {
      debugLog("processLparen.END/5: " + li + "-" + cl);
    } else {
      System.err.println("processLparen: closing right parenthesis not found");
      System.exit(-1);
    }
    return false;
  }

  /**
   * Examine tokens following "Debug" for an opening parenthesis, then for the closing paren and semicolon.
   *
   * @param sb
   * @return true if a complete Debug(...); statement was found
   */
  private boolean processDebug(StringBuilder sb) {

    // Called with pos just after a Debug ATOM and with sb already holding its text. Spaces are
    // skipped, and only an opening parenthesis leads on to processParen. Any other token is
    // appended and consumed and the result is false, so the caller outputs sb as it stands.
    int li = 0, cl = 0;
    debugLog("processDebug.START");
    while (pos < tokenList.size()) {
      Token tt = tokenList.get(pos++);
      cl = tt.getLine();
      if (li == 0) {
        li = cl;
      }
      tt.appendTo(sb);
      if (tt.isType(TokenType.SPACE))
        continue;
      else if (tt.isType(TokenType.LPAREN)) {
        // Found: "Debug("
        debugLog("processDebug.END/1: " + li + "-" + cl);
        return processParen(State.CODE, true, sb);
      } else {
        // NOTE: not a "Debug(", returning.
        debugLog("processDebug.END/2: " + li + "-" + cl);
        return false;
      }
    }
    return false;
  }

  /**
   * @param state
   * @param sb
   */
  private void processComment(State state, StringBuilder sb) {
    debugLog("processComment.START");
    int li = 0, cl = 0;

    // Holds the text of a possible statement start seen so far in the comment: either "System",
    // ".", "out", ".", "println" built up in order, or "Debug", followed by at most one SPACE
    // token. Example: in "// System.out.println(x);" the held text reaches "System.out.println",
    // the '(' sends "x);" through processParen, which returns true, and only "//" and the line end
    // remain.
    String systemOutDebug = "";
    while (pos < tokenList.size()) {
      Token tt = tokenList.get(pos++);
      cl = tt.getLine();
      if (li == 0) {
        li = cl;
      }

      if ((state.equals(State.MCOMMENT) && tt.isType(TokenType.M2COMMENT))
          || (state.equals(State.SCOMMENT) && tt.isType(TokenType.EOL))) {
        // Held text is flushed before the end token, so a comment that ends partway through a
        // sequence loses nothing.
        sb.append(systemOutDebug);
        tt.appendTo(sb);
        debugLog("processComment.END: " + li + "-" + cl);
        return;
      } else if (tt.matchesAtom("System") && systemOutDebug.equals("")) {
        systemOutDebug = "System";
      } else if (tt.matchesAtom(".") && systemOutDebug.equals("System")) {
        systemOutDebug = systemOutDebug + ".";
      } else if (tt.matchesAtom("out") && systemOutDebug.equals("System.")) {
        systemOutDebug = systemOutDebug + "out";
      } else if (tt.matchesAtom(".") && systemOutDebug.equals("System.out")) {
        systemOutDebug = systemOutDebug + ".";
      } else if (tt.matchesAtom("println") && systemOutDebug.equals("System.out.")) {
        systemOutDebug = systemOutDebug + "println";
      } else if (tt.matchesAtom("Debug") && systemOutDebug.equals("")) {
        // A "Debug" preceded by '.' is a qualified reference, not a Debug statement
        int previousHere = pos - 2;
        if ((previousHere >= 0) && tokenList.get(previousHere).matchesAtom(".")) {
          sb.append(systemOutDebug);
          systemOutDebug = "";
          tt.appendTo(sb);
        } else
          systemOutDebug = systemOutDebug + "Debug";
      } else if (tt.isType(TokenType.SPACE) && (systemOutDebug.equals("System.out.println") || systemOutDebug.equals("Debug"))) {
        systemOutDebug = systemOutDebug + tt.text;
      } else if (tt.isType(TokenType.LPAREN)
          && (systemOutDebug.startsWith("System.out.println") || systemOutDebug.startsWith("Debug"))) {
        // The candidate gets its own builder so it can be dropped whole when processParen reports
        // a complete statement, or appended when it does not.
        StringBuilder sbPn = new StringBuilder(systemOutDebug);
        tt.appendTo(sbPn);
        if (!processParen(state, true, sbPn)) {
          // Was not completely commented out, so output
          sb.append(sbPn);
        }
        systemOutDebug = "";
      } else {
        // Any token that breaks the sequence flushes the held text and then the token itself.
        sb.append(systemOutDebug);
        systemOutDebug = "";
        tt.appendTo(sb);
      }
    }
  }

  /**
   * @param state
   * @param t
   * @param sb
   */
  private void processQuote(State state, TokenType t, StringBuilder sb) {
    debugLog("processQuote.START");
    int li = 0, cl = 0;
    while (pos < tokenList.size()) {
      Token tt = tokenList.get(pos++);
      cl = tt.getLine();
      if (li == 0) {
        li = cl;
      }
      tt.appendTo(sb);
      if ((tt.isType(TokenType.DQUOTE) && t.equals(TokenType.DQUOTE))
          || (tt.isType(TokenType.SQUOTE) && t.equals(TokenType.SQUOTE))
          || (state.equals(State.MCOMMENT) && tt.isType(TokenType.M2COMMENT))
          || (state.equals(State.SCOMMENT) && tt.isType(TokenType.EOL))) {
        debugLog("processQuote.END: " + li + "-" + cl);
        return;
      }
    }
    // Running out of tokens is tolerated only in a line comment; elsewhere an unclosed quote exits
    // the process with status -1.
    if (state.equals(State.SCOMMENT)) {
      debugLog("processQuote.END/2: " + li + "-" + cl);
      return;
    }
    System.err.println("processQuote (" + li + " - " + cl + ") : Expecting (closing) QUOTE before end of steam");
    System.exit(-1);
  }

  /**
   * Index of the next token to read, shared by all the process methods. Each one consumes with
   * pos++, and a few step back to leave a token for their caller.
   */
  private int pos = 0;

  /**
   * Sanitize the tokenized code to remove debug statements.
   * 
   * return full string of code with "Debug" statements removed
   * 
   * @return
   */
  private StringBuilder sanitizeCode() {
    // Resets the cursor, then copies tokens to sb, handing Debug ATOMs, comment openers and quotes
    // to the matching process method. Each returns with pos past what it consumed, and this loop
    // resumes from there.
    StringBuilder sb = new StringBuilder();
    StringBuilder inner = null;
    pos = 0;
    while (pos < tokenList.size()) {
      Token tt = tokenList.get(pos++);
      // If token type not within statements to "sanitize", append and move along.
      if (tt.matchesAtom("Debug")) {
        // A "Debug" preceded by '.' is a qualified reference, not a Debug statement
        int previous = pos - 2;
        if ((previous >= 0) && tokenList.get(previous).matchesAtom(".")) {
          tt.appendTo(sb);
          continue;
        }
        // processDebug return true if the debug statement was removed
        StringBuilder sb2 = new StringBuilder(tt.text);
        // A complete Debug(...); is replaced by a lone ";" so a statement position stays a
        // statement; for example "if (x) Debug(y);" becomes "if (x) ;".
        if (processDebug(sb2)) {
          sb.append(";");
        } else {
          sb.append(sb2);
        }
      } else if (tt.isType(TokenType.M1COMMENT)) {
        tt.appendTo(sb);
        processComment(State.MCOMMENT, sb);
      } else if (tt.isType(TokenType.SCOMMENT)) {
        tt.appendTo(sb);
        processComment(State.SCOMMENT, sb);
      } else if (tt.isType(TokenType.DQUOTE) || tt.isType(TokenType.SQUOTE)) {
        tt.appendTo(sb);
        processQuote(State.CODE, tt.getType(), sb);
      } else {
        tt.appendTo(sb);
      }
    }
    return sb;
  }

  /**
   * Simple method to read text file and return string representation.
   * 
   * @param infile
   * 
   * @return String representation of file
   */
  public String readFile(String infile) throws IOException {
    BufferedReader fileIn = new BufferedReader(new FileReader(infile));
    String line = null;
    StringBuilder text = new StringBuilder();

    // readLine strips "\n", "\r\n" or "\r", and each line gets "\n" back, so the text always uses
    // '\n' line ends and ends with one; an empty file gives "".
    while ((line = fileIn.readLine()) != null) {
      text.append(line);
      text.append("\n");
    }
    return text.toString();
  }

  /**
   * Sanitize directory of java sources files.
   * 
   * @param srcDir
   *          - source directory of java files
   * @param saniDir
   *          - directory for sanitized files
   */
  public void sanitizeDir(File srcDir, File saniDir) {
    debugLog("Sanitize :" + srcDir);
    // Filter to select all javasource files
    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(File fdir, String name) {
        File f = new File(fdir, name);
        // Always recurse down directories
        if (f.isDirectory())
          return true;
        int i = f.getName().lastIndexOf(".");
        return f.getName().substring(i + 1, f.getName().length()).equals("java") ? true : false;
      }
    };

    // sanitize Recursively down directories
    if (srcDir.isDirectory()) {
      // mkdir makes only this one level; its parent is either the target root, which main requires
      // to exist, or a directory made by the call one level up.
      if (!saniDir.exists())
        saniDir.mkdir();
      String[] children = srcDir.list(filter);

      // Each child is paired with the same name under saniDir, so the output tree mirrors the
      // input tree.
      for (int i = 0; i < children.length; i++) {
        sanitizeDir(new File(srcDir, children[i]), new File(saniDir, children[i]));
      }
    } else {
      debugLog("Sanitize file: " + srcDir);
      sanitizeFile(srcDir, saniDir);
    }
  }

  /**
   * Sanitize a string of source code
   * 
   * @param s
   * 
   * @return
   */
  public StringBuilder sanitizeString(String s) {
    // A fresh list is needed first because tokenize appends to the field; sanitizeCode resets pos
    // itself.
    tokenList = new ArrayList<Token>();
    // Tokens from source code
    tokenList = tokenize(s);
    StringBuilder sb = null;
    // get new sanitized string representation
    sb = new StringBuilder();
    sb = sanitizeCode();

    return sb;
  }

  private void sanitizeFile(File srcFile, File saniFile) {
    debugLog("Sanitize file " + srcFile + " to " + saniFile);
    String line = null;
    String infile = srcFile.getAbsolutePath();

    try {
      // Any failure in reading, opening or writing prints an error and ends the whole run with
      // status -1, leaving files written so far in place.
      line = readFile(infile);
    } catch (IOException e) {
      System.err.println("ERROR reading file " + infile + " : " + e);
      System.exit(-1);
    }
    StringBuilder sb = null;

    /**
     * Sanitize code
     */
    sb = sanitizeString(line);

    /**
     * Write out sanitized code
     */
    // Output stream
    OutputStreamWriter out = null;
    // Create output stream writer
    try {
      // FileOutputStream creates or truncates the target file; the writer uses the platform
      // default charset, as FileReader does in readFile.
      FileOutputStream fstream = new FileOutputStream(saniFile);
      out = new OutputStreamWriter(fstream);
    } catch (IOException e) {
      System.err.println("ERROR opening result file " + saniFile + " : " + e);
      System.exit(-1);
    }
    // Write out to output stream
    try {
      out.write(sb.toString());
      out.close();
    } catch (IOException e) {
      System.err.println("ERROR writing result file " + saniFile + " : " + e);
      System.exit(-1);
    }
  }

  /**
   * @param args
   */
  public static void main(String[] args) {
    // Need to parse input arguments
    HashMap myArgs = new HashMap();

    // Of the resulting map, only the keys help, ?, q, source and target are consulted here.
    myArgs = StringUtils.makeArgsHashmap(args);
    // With no arguments or a help request, the usage text goes to standard error and main returns
    // normally; a missing source or target below exits with status 1 instead.
    if (args.length < 1 || myArgs.isEmpty() || myArgs.containsKey("help") || myArgs.containsKey("?")) {
      System.err.println("Diagnostic Assistance Sanitizer "
          + "\n\nUsage: java Sanitizer " + "\n         source=dir : Set source directory "
          + "\n         target=dir : Set target directory"
          + " \n Other Non-required Options:"
          + " \n         -q Use quite mode " + " \n         -?|-help - this programs help" + "\n");

      return;
    }

    // How quiet should it be?
    if (myArgs.containsKey("q"))
      Sanitizer.DEBUG = false;

    Sanitizer.debugLog("args in: " + Arrays.toString(args));

    // Source directory
    if (!myArgs.containsKey("source") || !myArgs.containsKey("target")) {
      System.err.println("Diagnostic Assistance Sanitizer "
          + "\n\nUsage: java Sanitizer " + "\n         source=dir : Set source directory "
          + "\n         target=dir : Set target directory"
          + " \n Other Non-required Options:"
          + " \n         -q Use quite mode " + " \n         -?|-help - this programs help" + "\n");
      System.exit(1);
    }
    File sourceDir = new File((String) myArgs.get("source"));
    // Both directories must already exist, and the empty then-branches only invert the test.
    // sanitizeDir makes subdirectories but never the target root.
    if (sourceDir.exists() && sourceDir.isDirectory()) {
    } else {
      System.err.println("Sanitizer : source directory does not exists");
      System.exit(1);
    }
    // Target directory
    File saniDir = new File((String) myArgs.get("target"));
    if (saniDir.exists() && saniDir.isDirectory()) {
    } else {
      System.err.println("Sanitizer : target directory does not exists");
      System.exit(1);
    }

    Sanitizer sani = new Sanitizer();

    sani.sanitizeDir(sourceDir, saniDir);

  }

}
