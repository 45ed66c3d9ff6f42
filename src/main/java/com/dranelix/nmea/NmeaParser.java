package com.dranelix.nmea;

/**
 * A class that parses NMEA 0183 data and gives notifications of new
 * sentences through a {@link SentenceListener SentenceListener}
 * object.
 * @see NmeaSentence
 * @see SentenceListener
 */
public class NmeaParser
{
	/** The parser is in the initial state, waiting for the start character. */
	public static final int STATE_IDLE = 0;
	
	/** The parser has read the start character and is reading the command ("word"). */
	public static final int STATE_START = 1;
	
	/** The parser is reading data fields. */
	public static final int STATE_DATA = 2;
	
	/** The parser is reading the message checksum. */
	public static final int STATE_CHECKSUM = 3;
	
	/** The parser is waiting for the end sequence CR/LF. */
	public static final int STATE_END = 4;
	
	/** The current state (one of the <code>STATE_</code> constants). */
	private int state = STATE_IDLE;
	
	/** The current checksum. */
	private int checksum = 0;
	
	/** The listener to notify of new sentences. */
	private SentenceListener listener = null;
	
	/** The buffer that holds the current string data being read. */
	private StringBuffer buffer = new StringBuffer(96);
	
	/** The sentence currently being parsed. */
	private NmeaSentence sentence = null;
	
	/** Reuse flag */
	private boolean reuse = false;
	
	/**
	 * Creates a new NMEA parser.
	 */
	public NmeaParser() {
	}
	
	/**
	 * Returns a value indicating if a new NMEA sentence
	 * object should be created for each sentence that is parsed, or
	 * if the current sentence object should be re-used.
	 * 
	 * @return <code>true</code> the sentence object is re-used.
	 * <code>false</code> a new sentence object is created for
	 * each parsed sentence. The default value is <code>false</code>.
	 */
	public boolean isReuse() {
		return reuse;
	}
	
	/**
	 * Sets if a new NMEA sentence object should be
	 * used for each sentence that is parsed, or if the current sentence
	 * object should be re-used.
	 * 
	 * @param reuse <code>true</code> the sentence object is re-used.
	 * <code>false</code> a new sentence object is created for
	 * each parsed sentence.
	 */
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}
	
	/**
	 * Returns the sentence listener of this parser.
	 * @return the sentence listener, or <code>null</code> if a
	 * listener has not been set (all sentences are then ignored).
	 */
	public SentenceListener getListener() {
		return (this.listener);
	}
	
	/**
	 * Sets the sentence listener.
	 * @param listener the sentence listener for this parser.
	 * The default value is <code>null</code>, which causes all
	 * sentences to be discarded.
	 */
	public void setListener(SentenceListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Parses incoming data.  The input string is passed character
	 * by character to {@link #parseChar(char)}.  Listeners are notified
	 * when a full NMEA sentence has been detected.
	 * @param data the string to parse.
	 */
	public void parse(String data) {
		for(int i = 0; i < data.length(); i++) {
			parseChar(data.charAt(i));
		}
	}

	/**
	 * Returns the length of the data currently accumulated in the internal
	 * buffer.
	 * @return the length of the data currently accumulated in the internal
	 * buffer.
	 */
	public int getBufferLength() {
		return this.buffer.length();
	}
	
	/**
	 * Returns the current capacity of the internal buffer.
	 * @return the capacity of the internal buffer.
	 */
	public int getBufferCapacity() {
		return this.buffer.capacity();
	}

	/**
	 * Parses the specified character.
	 * @param c the character to parse.
	 */
	public void parseChar(char c)
	{
		// A start character anywhere drops the partial sentence and begins a new one, even in the
		// middle of a field.
		if((c == '$') || (c == '!')) {
			reset();
		}
		
		switch(this.state) {
			/*
			 * In idle state, we're waiting for the start character.
			 */
			case STATE_IDLE: {
				switch(c) {
					case '$':
					case '!':
						this.state = STATE_START;
						this.buffer.append(c);
						break;
				}
				break;
			}
			
			/*
			 * In the start state, we're reading the sentence command.  When
			 * a comma is read, we have a full sentence command ("word")
			 * and thus we can create the sentence object.
			 */
			case STATE_START: {
				// Commands longer than six characters are discarded
				if(this.buffer.length() > 6) {
					reset();
					break;
				}
				
				// The terminating comma is XORed in as well, matching the comma that toString adds
				// before each field.
				this.checksum ^= (((int)c) & 0xFF);
				
				switch(c) {
					case ',':
						this.state = STATE_DATA;
						break;
					case '\r':
						this.state = STATE_END;
						break;
					default:
					{
						if((c >= 'A') && (c <= 'Z')) {
							this.buffer.append(c);
						}
						else {
							reset();
						}
					}
				}
				
				// If we've got a valid command, set the field
				if(this.state != STATE_START)
				{
					// A command of another length than a sentence takes, such as the bare start
					// character of "$," or "$\r", drops the input.
					if(NmeaSentence.isValid(this.buffer.toString()))
					{
						if(isReuse() && sentence != null)
						{
							sentence.setCommand(takeBuffer());
						}
						else
						{
							this.sentence = new NmeaSentence(takeBuffer());
						}
					}
					else
					{
						reset();
					}
				}
				
				break;
			}

			case STATE_DATA: {
				boolean addData = false;
				
				switch(c) {
					case '*':
						this.state = STATE_CHECKSUM;
						break;
					case '\r':
						this.state = STATE_END;
						break;
					case ',':
						addData = true;
						this.checksum ^= (((int)c) & 0xFF);
						break;
					default:
					{
						this.buffer.append(c);
						this.checksum ^= (((int)c) & 0xFF);
					}
				}
				
				if(addData || (this.state != STATE_DATA)) {
					// The field is stored when a comma, '*' or CR ends it, so the last field
					// before the checksum is kept, even when empty.
					this.sentence.addField(takeBuffer());
				}

				break;
			}
			
			case STATE_CHECKSUM: {
				// A checksum can be any hexadecimal digit (0-9 and A-F), but
				// lower case characters are allowed too; the full string is
				// converted when the carriage return has been read.
				if(Character.isDigit(c) ||
						((c >= 'A') && (c <= 'F')) ||
						((c >= 'a') && (c <= 'f'))) {
					this.buffer.append(c);
				}
				else if(c == '\r') {
					// The checksum is parsed only once CR arrives; "*\r" with no digits, or more
					// digits than an int holds, drops the sentence.
					try {
						int sum = Integer.parseInt(takeBuffer(), 16);
						
						// Only the low eight bits are compared, so a checksum such as "1AB" is
						// matched by its lower byte.
						if((this.checksum & 0xFF) == (sum & 0xFF)) {
							this.state = STATE_END;
						}
						else {
							reset();
						}
					}
					catch(NumberFormatException ex) {
						reset();
					}
				}
				else {
					reset();
				}
				
				break;
			}
			
			case STATE_END: {
				switch(c) {
					case '\n':
						if(this.listener != null) {
							// The listener gets the parser's own sentence object; when reuse is on
							// it is overwritten by the next sentence.
							this.listener.onSentence(this.sentence);
						}
						break;
				}
				
				// only the first LF counts
				reset();
			}
		}
	}
	
	/**
	 * Resets the position of the parser, so the next call will start
	 * over.
	 */
	public void reset() {
		this.buffer.delete(0, this.buffer.length());
		this.state = STATE_IDLE;
		this.checksum = 0;
		// With reuse on, the sentence object outlives a reset so the next command can be set on it
		// instead of allocating.
		if(!isReuse())
		{
			sentence = null;
		}
	}
	
	/**
	 * Returns the buffer used while parsing.
	 * @return a string buffer with the data accumulated
	 * since the buffer was last cleared.
	 */
	protected StringBuffer getBuffer() {
		return (this.buffer);
	}
	
	/**
	 * Returns the current state.
	 * @return the internal state variable.
	 */
	protected int getState() {
		return (this.state);
	}

	/**
	 * Returns the buffer contents as a string, and then clears the buffer.
	 * @return the buffer contents.
	 */
	private String takeBuffer() {
		String s = this.buffer.toString();
		
		this.buffer.delete(0, this.buffer.length());
		
		return (s);
	}
}
