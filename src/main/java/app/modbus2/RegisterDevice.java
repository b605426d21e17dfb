/*
 * Models one configured Modbus point: how to reach the device (connection type, host, port, unit
 * id, packed serial settings), where its registers sit (base address, length, data type, byte
 * order) and the latest data read or typed in (values, coils, bits, rawValue, value). Several
 * setters store an outside index as a code one higher. setConnectionType stores the transport
 * ordinal, may repair serial settings through validateSettings, then lets updateState force
 * connectionState into the range that transport allows. The options string holds "~"-separated
 * items such as "1=On", which the item, key and editItem methods parse anew on each call.
 */
package app.modbus2;

import android.os.SystemClock;
import android.util.Log;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusMessage;
import codes.ErrorCodes;

import java.io.Serializable;

/**
 * clone uses Object.clone, so a copy shares the values, coils and bits arrays with the original
 * until one side replaces an array.
 */
public class RegisterDevice implements Serializable, Cloneable
{
	public String label;

	public String comment;

	public int channel;

	public int port;

	public int unitId;

	/**
	 * Scale and offset start at 1 and 0; the constructor sets most other float fields to 0.
	 */
	public float scale = 1.0f;
	public float offset = 0.0f;

	public float bias;

	public float ratio;

	public float sensitivity;

	public float zero;

	public float gain;

	public float deadband;

	/**
	 * After construction slotA to slotD hold "0.0" and slotE to slotG hold "0".
	 */
	public String slotA;
	public String slotB;
	public String slotC;
	public String slotD;
	public String slotE;
	public String slotF;
	public String slotG;

	public int length;

	public String name;

	/**
	 * Both are set to an empty string in the constructor and cannot change afterwards.
	 */
	public final String prefix;
	public final String suffix;

	/**
	 * The literal 0xFFFFFFFF is the int -1.
	 */
	public int lastError = 0xFFFFFFFF;

	public long lastRead = 0;

	public long lastActivity = System.currentTimeMillis();

	/**
	 * Holds 1 to 7 after setState, and updateState narrows it to 2 to 5 or to 6 and 7 depending on
	 * the transport; the constructor stores its argument without any check.
	 */
	public int connectionState;

	/**
	 * "~"-separated items, each a numeric key, one of = < > ≤ ≥, and a text, for example
	 * "1=On~0=Off".
	 */
	public String options = "";

	/**
	 * Bit 0 is enabled (setEnabled, isEnabled), bit 1 is locked (setLocked, isLocked) and bit 2 is
	 * read by isHidden.
	 */
	public int flags;

	public String connectionType;

	/**
	 * The stored code is the index given to setDataType plus one, or 0 for an index outside 0 to
	 * 13.
	 */
	public int dataType;


	/**
	 * Only the low 16 bits are used here: setLowWord writes them, and applyAddressOffset reads
	 * them to pick the address offset.
	 */
	public int statusWord;

	public int baseAddress;

	/**
	 * Decimal string of one int packing data bits, parity and stop bits at AnalyticsLogger field
	 * positions 3, 2 and 1.
	 */
	public String settings;

	public boolean signed;

	public float minValue;

	public float maxValue;

	public boolean autoReconnect = false;

	public String host = "192.168.2.217";

	/**
	 * Stored as setByteOrder's index plus one, so 1 to 4.
	 */
	public int byteOrder;

	public String baudRate;

	public float value;

	public String rawValue;

	public int selectedIndex = -1;

	/**
	 * The array object also serves as the lock in packValues and setValue; setValue replaces it
	 * when the length changes.
	 */
	public Double[] values;

	/**
	 * setCoil and setCoilResized replace this array when it is too short or the wrong length,
	 * which drops every earlier state.
	 */
	public volatile boolean[] coils;

	/**
	 * One entry per bit of the point's value: setTextValue fills it, and getValueString and
	 * getBitsDescription pack it back into an integer.
	 */
	public volatile boolean[] bits;

	/**
	 * Built by writeRegister, and set to null when the address passed in is negative.
	 */
	public SelectionState pendingWrite = null;

	public String deviceName;
	public boolean readOnly;

	/**
	 * The constructor changes the default 1 to 2 for connection index 3 and to 3 for index 7.
	 */
	public int mode = 1;

	public boolean paused = false;

	public boolean visible = true;

	public boolean locked = false;

	public boolean dirty;
	public int retryCount = 0;
	public long lastWriteTime = System.currentTimeMillis();

	// Coil points: the monitor toggles the coils on every pass while this is set
	public boolean autoToggle = false;
	// Write the stored value without asking for one (ModbusMonitor.onPointClicked)
	public boolean presetPending = false;
	// When the running Bluetooth connect attempt started
	public long connectStartTime = 0;
	public String displayText = "";
	// Poll period of the point in ms; a CSV import rejects less than 100
	public int scanRate = 1000;

	/**
	 * Many fields are assigned twice; the later assignment wins. After construction host,
	 * connectionState, port, unitId and length come from the arguments, and connectionType is
	 * connType as a string.
	 */
	public RegisterDevice(String deviceName, String host, int connState, int port, int unitId, int length, int connType)
	{
		int connectionIndex = -1;
		touchTimestamps();
		this.connectionState = 1;
		this.comment="";
		this.options="";
		this.baudRate="9600";
		this.byteOrder = 1;
		this.slotA="0";
		this.slotB="0";
		this.slotC="0";
		this.slotD="0";
		this.slotE="0";
		this.slotF="0";
		this.slotG="0";
		this.port=0;
		this.offset=0.0f;
		this.length=0;
		this.bias=0.0f;
		this.ratio=0.0f;
		this.sensitivity=0.0f;
		this.zero=0.0f;
		this.gain=0.0f;
		this.deadband=0.0f;
		this.prefix="";
		this.suffix="";
		this.lastRead=0;
		this.paused=false;
		this.locked=false;
		this.label="";
		this.autoReconnect=false;
		this.scale=1.0f;
		this.values=new Double[1];
		this.host = "192.168.2.217";
		this.connectionType = "0";
		this.settings = "0";

		this.lastError = 0xFFFFFFFF;
		this.deviceName = deviceName;
		// connectionType is still "0" here, so setHost checks the host as a TCP host and replaces
		// an invalid one with the default host.
		setHost(host);
		this.statusWord = 0;
		this.connectionState = connState;
		this.port=port;
		this.unitId=unitId;
		this.length = length;
		// Clears flag bit 0, and the next two calls store data type code 1 and byte order 1.
		setEnabled(false);
		setDataType(0);
		setByteOrder(0);
		this.statusWord = 0;
		this.channel=0;
		this.comment="";
		this.scale=1.0f;
		this.slotA=String.valueOf(0.0f);
		this.slotB=String.valueOf(0.0f);
		this.slotC=String.valueOf(0.0f);
		this.slotD=String.valueOf(0.0f);
		this.slotE="0";
		this.slotF="0";
		this.slotG="0";
		this.baudRate="9600";
		this.connectionType = String.valueOf(connType);
		this.settings="0";

		try
		{
			try
			{
				connectionIndex = Integer.parseInt(connectionType);
			}
			catch (NumberFormatException e)
			{e.printStackTrace();}
			
			// mode moves only while it still holds its default 1, and only for an index inside
			// SerialChipType; for example, connType 3 gives mode 2.
			if(connectionIndex>=0 && connectionIndex < SerialChipType.values().length)
			{
				if (connectionIndex == 3 && mode==1) mode=2;
				if (connectionIndex == 7 && mode==1) mode=3;
			}
		}
		catch (Exception e)
		{e.printStackTrace();}

	}

	/**
	 * Splitting "3=Run" gives {"3","Run"}, so it is a condition. "Run" gives one piece and "1=a=b"
	 * gives three, so both fail. A null input throws inside the try, so the method returns false.
	 */
	public static boolean isCondition(String input)
	{

		try
		{
			// a key and a value separated by =, <, >, \u2264 or \u2265
			String regex = "[=<>\u2264\u2265]";
			// String.split drops trailing empty pieces, so "3=" yields one piece and is rejected.
			String[] conditionsArray = input.split(regex);
			return conditionsArray.length == 2 && AnalyticsLogger.isNumeric(conditionsArray[0]);
		}
		catch (Exception e)
		{e.printStackTrace();}

		return false;
	}
	
	/**
	 * Matches items by numeric key, not by text: "1=Run" finds the item "1=On". The loop does not
	 * stop at a match, so the last item with that key wins, and -1 means no item has it.
	 */
	public final int findIndex(String string)
	{
		int index = -1;
		if (isCondition(string))
		{
			String[] split = string.split("[=<>\u2264\u2265]");

			if (split.length == 2 && AnalyticsLogger.isNumeric(split[0]))
			{
				for(int i =0; i < getItemCount();i++)
					if(getKeyAt(i) == Integer.valueOf(split[0]))
						index =i;
			}
		}
		return index;
	}

	/**
	 * A value that is not a number, is out of range or is null makes this fall back to TCPIP, so
	 * callers always get a type.
	 */
	public final SerialChipType getConnectionType()
	{
		try
		{
			return SerialChipType.values()[Integer.parseInt(connectionType)];
		}
		catch (Exception e)
		{}
		return SerialChipType.TCPIP;
	}

	public final int getMappedDataType()
	{
		return ErrorCodes.ordinal(dataType);
	}

	/**
	 * A list containing "~" counts its split pieces. A single item counts as 1 only when it is a
	 * condition, so "Run" counts as 0. A null options string is caught and also gives 0.
	 */
	public final int getItemCount()
	{
		try{
			if(options.isEmpty())
				return 0;
			else if(options.contains("~"))
				return getItems().length;
			else if(isCondition(options))
				return 1;
		}
		catch (Exception e)
		{e.printStackTrace();}
		
		return 0;
	}

	/**
	 * NaN stands for "no reading": a null array, an index past the end, or an entry that was never
	 * set.
	 */
	public final synchronized double getValue(int index)
	{
		if (values != null && index < values.length && values[index] != null)
			return values[index];
		return Double.NaN;
	}

	public final synchronized boolean getCoil(int index)
	{
		if (coils != null && index < coils.length)
			return coils[index];
		return false;
	}

	/**
	 * Puts "~" between the tokens, so {"1=On","0=Off"} becomes "1=On~0=Off".
	 */
	public static String joinTokens(String[] tokens)
	{

		String options = "";
		for (int i = 0; i < tokens.length; i++)
		{
			if (options.isEmpty())
				options = tokens[i];
			else
				options += "~" + tokens[i];
		}
		return options;
	}

	/**
	 * Each value becomes two bytes, high byte first, taken from the low 16 bits of intValue, so
	 * 300 becomes 0x01 0x2C. While online every entry of values must be non-null.
	 */
	public final void packValues(int startIndex, byte[] outputBuffer)
	{
		if (outputBuffer == null) return;

		// The current array is captured once, so the lock and the loop stay on the same object
		// even if setValue swaps in a new one.
		Double[] lock = values;
		if (lock == null) return;
		
		synchronized (lock)
		{
			// Uses the point's own flags and retry count rather than isOnline(), so an exception
			// reply recorded by updateRetryCount makes every slot zero.
			boolean isOnline = autoReconnect && !paused && retryCount <= 0;

			// Returns without writing if the buffer cannot hold two bytes per value; for example,
			// 3 values from startIndex 4 need at least 10 bytes.
			if (outputBuffer.length < startIndex + values.length * 2) return;
			
			// Собираем данные определенной длины
			for (int i = 0; i < values.length; i++)
			{
				if (isOnline)
				{
					// A NaN entry converts to 0.
					int val = values[i].intValue();
					// В сети: пишем значение
					outputBuffer[startIndex++] = (byte) ((val >> 8) & 0xFF);
					outputBuffer[startIndex++] = (byte) (val & 0xFF);
				}
				else
				{
					// Нет связи: пишем ноль
					outputBuffer[startIndex++] = 0;
					outputBuffer[startIndex++] = 0;
				}
			}
		}
	}

	/**
	 * When online with bits present, bit i adds 2^i, so {true,false,true} gives "5". Online
	 * without bits gives "0". Offline returns the typed rawValue, or "0" when there is none.
	 */
	public final String getValueString()
	{
		try
		{
			if (isOnline())
			{
				if (bits != null)
				{
					int outVal =0;
					try
					{
						for (int i =0; i < bits.length; i++)
						{
							if ((bits[i]))
								outVal |= 1 << i;
						}
					}
					catch (Exception x)
					{x.printStackTrace();}

					return String.valueOf(outVal);
				}
			}
			else
			{
				if(rawValue!=null)
					return rawValue;
			}
		}
		catch (Exception e)
		{e.printStackTrace();}

		return "0";
	}

	/**
	 * {true,false,true} gives "Bits:0 , ,2  (0x5)": each unset bit after the first entry leaves an
	 * empty slot. A leading unset bit adds nothing, so {false,true} gives "Bits:1  (0x2)".
	 */
	public final String getBitsDescription()
	{
		String ret = "";
		int outVal = 0;
		try
		{
			if (isOnline())
			{
				if(bits == null)
					return ret;

				for(int i =0; i < bits.length; i++)
				{
					if (ret.isEmpty())
						ret = bits[i] ? String.valueOf(i) : "";
					else ret += " ," + (bits[i] ? String.valueOf(i) : "");
				}
				// When no bit is set, ret is still the empty literal, so no "Bits:" prefix is
				// added and the text starts with "  (0x".
				ret = (ret != "") ? "Bits:" + ret : ret;
				ret += "  (0x";

				// The volatile field is read once, so the mask is built from a single array even
				// if setCoil replaces bits meanwhile.
				boolean[] snapshot = bits;
				try
				{
					int mask = 0;
					for (int i =0; i < snapshot.length; i++)
					{
						if ((snapshot[i]))
							mask |= 1 << i;
					}
					outVal = mask;
				}
				catch (Exception x)
				{x.printStackTrace();}

				return ret + Integer.toHexString(outVal) + ")";
			}
			else return rawValue != null ? rawValue : ret;
		}
		catch (Exception e)
		{e.printStackTrace();}

		return ret;
	}

	/**
	 * A single condition item is returned for any index. Out-of-range or negative indexes,
	 * including the exception a negative index raises, give an empty string.
	 */
	public final String getItemAt(int index)
	{
		try
		{
			if(options.isEmpty()) return "";
			else if(options.contains("~"))
			{
				String[] tokens = getItems();
				if(index < tokens.length)
					return tokens[index];
			}
			else if(isCondition(options))
				return options;
		}
		catch (Exception e)
		{e.printStackTrace();}

		return "";
	}

	/**
	 * Returns the numeric key of the item at that position, for example 1 for "1=On", or -1 when
	 * the item is not a condition.
	 */
	public final int getKeyAt(int key)
	{
		String item = getItemAt(key);
			
		if(isCondition(item))
		{
			String[] tokens = item.split("[=<>\u2264\u2265]");
			if(tokens.length == 2 && AnalyticsLogger.isNumeric(tokens[0]))
				return Integer.valueOf(tokens[0]);
		}
		return -1;
	}

	/**
	 * Online means AnalyticsLogger.getDeviceState reports 1 or 2; any exception counts as offline.
	 */
	public final boolean isOnline()
	{
		try
		{
			int connectionIndex = AnalyticsLogger.getDeviceState(this);
			return (connectionIndex == 1 || connectionIndex == 2);
		}
		catch (Exception e)
		{e.printStackTrace();}
		return false;
	}

	/**
	 * Returns null for an empty options string, so callers such as editItem test for null before
	 * indexing.
	 */
	public final String[] getItems()
	{
		String[] ret = null;

		try
		{
			if(!options.isEmpty())
			{
				String[] items = options.split("~");

				if (items != null)
					return items;
			}
		}
		catch (Exception e)
		{e.printStackTrace();}

		return ret;
	}

	/**
	 * For options "1=On~0=Off" and key 0 this returns "Off". Only the text after the operator is
	 * kept, and the last item with that key wins. An unknown key gives "".
	 */
	public final String getValueForKey(int key)
	{
		int index =-1;

		String ret="";

		try
		{

			if(!options.isEmpty())
			{
				for(int i =0; i < getItemCount(); i++)
				{
					if(getKeyAt(i) == key)
					{
						index = i;
						
						String tokenItem = getItemAt(index);
						
						if(isCondition(tokenItem))
						{

							String[] split = tokenItem.split("[=<>\u2264\u2265]");
							if(split.length == 2 && AnalyticsLogger.isNumeric(split[0]))
								ret = split[1];
							else
								ret = "";
						}
						else
							ret = "";
					}
				}	
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * The count is always reset to 0 first, and only an exception reply sets it to its code. A
	 * nonzero result makes packValues write zeros.
	 */
	public final int updateRetryCount(ModbusMessage txMessage)
	{
		retryCount = 0;
		try
		{
			if (txMessage != null && txMessage instanceof ExceptionResponse)
			{
				ExceptionResponse rsp = (ExceptionResponse) txMessage;
				retryCount = rsp.getExceptionCode();
			}
		}
		catch (Exception e)
		{e.printStackTrace();}

		return retryCount;
	}

	/**
	 * Indexes 0, 1 and 2 select TCPIP, FTDI and BLUETOOTH with an empty address, so the host is
	 * kept. Any other index changes nothing.
	 */
	public final void applyConnectionIndex(int connectionIndex)
	{
		switch (connectionIndex)
		{
			case 0:
				try
				{
					setConnectionType(SerialChipType.TCPIP, "");
				}
				catch (Exception e)
				{
					connectionType = String.valueOf(0);
				}
				break;
			case 1:
				try
				{
					setConnectionType(SerialChipType.FTDI, "");
				}
				catch (Exception e)
				{
					connectionType = String.valueOf(0);
				}
				break;
			case 2:
				try
				{
					setConnectionType(SerialChipType.BLUETOOTH, "");
				}
				catch (Exception e)
				{
					connectionType = String.valueOf(0);
				}
				break;
		}
	}

	/**
	 * A null address keeps the current host whatever the type.
	 */
	public final void applyConnectionType(SerialChipType connectionType)
	{
		try
		{
			setConnectionType(connectionType, null);
		}
		catch (Exception e)
		{
			this.connectionType = String.valueOf(0);
		}
	}

	/**
	 * Ordinals 1 to 7 take a non-empty address as the host and have their serial settings
	 * repaired. Ordinal 0 skips both steps. updateState runs in every case. A null type is caught
	 * and leaves connectionType "0".
	 */
	public final void setConnectionType(SerialChipType connectionType, String address)
	{
		try
		{
			this.connectionType = String.valueOf(connectionType.ordinal());

			switch (connectionType.ordinal())
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				{
					if (null != address && !address.isEmpty())
						this.host = address;
					validateSettings();
					break;
				}
			}
			updateState();
		}
		catch (Exception e)
		{
			this.connectionType = String.valueOf(0);
		}
	}

	/**
	 * Both coils and bits are reallocated with length len, all false, when coils is missing, empty
	 * or shorter than globalIndex + 1. For example, a 2-element coils array with globalIndex 3 and
	 * len 8 becomes 8 elements. If len does not cover globalIndex, the exception is swallowed and
	 * nothing is stored.
	 */
	public final void setCoil(int globalIndex, int len, boolean state)
	{
		try
		{
			if (coils == null || globalIndex >= coils.length || coils.length == 0)
			{
				coils = new boolean[len];
				bits = new boolean[len];
				for (int i = 0; i < len; i++)
				{
					coils[i] = false;
					bits[i] = false;
				}
			}

			coils[globalIndex] = state;

			SystemClock.uptimeMillis();
		}
		catch (Exception e)
		{}
	}

	/**
	 * Nothing changes unless update is true; storing also stamps lastWriteTime.
	 */
	public final void setName(String value, boolean update)
	{
		if (update)
		{
			this.name = value;
			lastWriteTime = System.currentTimeMillis();
		}
	}

	/**
	 * Shifts indexes 0 to 13 up by one, so setDataType(3) stores 4, the code setTextValue treats
	 * as a binary string. Any other index stores 0.
	 */
	public final void setDataType(int dataType)
	{
		switch (dataType)
		{
			case 0:
				dataType = 1;
				break;
				
			case 1:
				dataType = 2;
				break;
			case 2:
				dataType = 3;
				break;

			case 3:
				dataType = 4;
				break;

			case 7:
				dataType = 8;
				break;

			case 8:
				dataType = 9;
				break;

			case 4:
				dataType = 5;
				break;

			case 6:
				dataType = 7;
				break;

			case 9:
				dataType = 10;
				break;

			case 10:
				dataType = 11;
				break;

			case 11:
				dataType = 12;
				break;

			case 12:
				dataType = 13;
				break;

			case 5:
				dataType = 6;
				break;

			case 13:
				dataType = 14;
				break;

			default:
				dataType = 0;
				break;
		}
		this.dataType = dataType;
	}

	/**
	 * Locks this, then the old array. A totalLen different from the current length gives a fresh
	 * NaN-filled array before the write, so with length 1, totalLen 4 and localIdx 2 the result is
	 * {NaN,NaN,val,NaN}. A null array or an index out of range is caught and printed.
	 */
	public final void setValue(int localIdx, int totalLen, double val)
	{
		try
		{
			synchronized (this)
			{
			synchronized (values)
			{
				if (values.length != totalLen)
				{
					values = new Double[totalLen];
					for (int i = 0; i < values.length; i++)
						values[i] = Double.NaN;
				}

				values[localIdx] = val;
				lastWriteTime = System.currentTimeMillis();
			}
			}
		}
		catch (Exception e)
		{e.printStackTrace();}
	}

	/**
	 * Same pattern as setValue for coils, but the new array is filled with false and bits is left
	 * alone; a null coils array is first replaced by a one-element array so it can be locked.
	 */
	public final void setCoilResized(int localIdx, int totalLen, boolean val)
	{
		try
		{
			synchronized (this)
			{
			if (coils == null)
				coils = new boolean[1];

			synchronized (coils)
			{
				if (coils.length != totalLen)
				{
					coils = new boolean[totalLen];
					for (int i = 0; i < coils.length; i++)
						coils[i] = false;
				}

				coils[localIdx] = val;
				lastWriteTime = System.currentTimeMillis();
			}
			}
		}
		catch (Exception e)
		{e.printStackTrace();}

	}

	/**
	 * A TCP point keeps states 2 to 5 and is otherwise forced to 2. Ordinals 1 to 7 keep 6 or 7
	 * and are otherwise forced to 7. For example, a TCP point in state 7 becomes 2.
	 */
	public final void updateState()
	{
		try
		{
			switch(getConnectionType().ordinal())
			{
				case 0:
				{
					if (connectionState != 2 && connectionState != 3 && connectionState != 4 && connectionState != 5)
						connectionState = 2;
					break;
				}
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				{
					if (connectionState != 7 && connectionState != 6)
						connectionState = 7;
					break;
				}
			}
		}
		catch (NumberFormatException e) {}
	}

	/**
	 * Keeps the high 16 bits: statusWord 0x00030001 with code 4 becomes 0x00030004.
	 */
	public final void setLowWord(int code)
	{
		this.statusWord = (this.statusWord & ~0xFFFF) | (code & 0xFFFF);
	}

	/**
	 * Resuming stamps lastActivity; pausing leaves it as it was.
	 */
	public final void setPaused(boolean val)
	{
		paused = val;
		if (!val)
			this.lastActivity = System.currentTimeMillis();
	}

	/**
	 * Only TCP points check the host; for the other types any string, including null, is stored as
	 * given.
	 */
	public final void setHost(String hostStr)
	{
		boolean isTCP = false;
		try
		{
			isTCP = getConnectionType().ordinal() == 0;
		}
		catch (Exception e)
		{}

		if (isTCP && !AnalyticsLogger.isValidHost(hostStr))
			this.host = "192.168.2.217";
		else  this.host = hostStr;

	}

	/**
	 * Indexes 0 to 3 store 1 to 4; anything else stores 1.
	 */
	public final void setByteOrder(int value)
	{
		int val = 1;

		switch (value)
		{
			case 0:
				val = 1;
				break;

			case 1:
				val = 2;
				break;

			case 2:
				val = 3;
				break;
			case 3:
				val = 4;
				break;
		}
		
		byteOrder =val;
	}

	public final void setEnabled(boolean active)
	{
		if (active)
			flags |= 0x01;
		else
			flags &= ~0x01;
	}

	/**
	 * Maps 1 to 6 onto states 2 to 7; every other input gives state 1.
	 */
	public final void setState(int state)
	{
		try
		{
			switch (state)
			{
				case 1:
					connectionState = 2;
					break;

				case 2:
					connectionState = 3;
					break;

				case 3:
					connectionState = 4;
					break;

				case 4:
					connectionState = 5;
					break;

				case 5:
					connectionState = 6;
					break;

				case 6:
					connectionState = 7;
					break;

				default:
					connectionState = 1;
					break;
			}

		}
		catch (Exception e)
		{
			connectionState = 1;
		}
	}

	public final void setBaudRate(int value)
	{
		try
		{
			baudRate = String.valueOf(value);
		}
		catch (Exception e)
		{
			baudRate = String.valueOf(0);
		}
	}

	/**
	 * Values other than 7 and 8 are replaced by 8. If settings is not an integer, the parse throws
	 * and settings stays as it was.
	 */
	public final void setDataBits(byte value)
	{
		try
		{
			boolean isValid = false;

			if(value == 7 || value == 8)
				isValid = true;


			value = isValid ? value : 8;
			settings = String.valueOf(AnalyticsLogger.setPackedField(Integer.valueOf(settings), value, 3));
		}
		catch (Exception e)
		{}
	}

	/**
	 * No range check here; validateSettings resets parity outside 0 to 4.
	 */
	public final void setParity(byte value)
	{
		try
		{
			settings = String.valueOf(AnalyticsLogger.setPackedField(Integer.valueOf(settings), value,2));
		}
		catch (Exception e)
		{}
	}

	public final void setStopBits(byte value)
	{
		try
		{
			settings = String.valueOf(AnalyticsLogger.setPackedField(Integer.valueOf(settings), value, 1));
		}
		catch (Exception e)
		{}
	}

	public final void setLocked(boolean locked)
	{
		if (locked)
			flags |= 0x01 << 1;
		else
			flags &= ~(0x01 << 1);
	}

	public final boolean isHidden()
	{
		return ((flags >> 2) & 0x01) != 0;
	}

	/**
	 * Runs validateSettings first, so reading the baud rate can rewrite the serial fields and,
	 * through updateState, connectionState. It returns 0 only if parsing still fails.
	 */
	public final int getBaudRate()
	{
		try
		{
			validateSettings();

			int rate = Integer.parseInt(baudRate);
			return rate;
		}
		catch (Exception e)
		{}

		return 0;
	}

	/**
	 * Returns 0 when settings is not an integer; the cast keeps the low 8 bits of the field. The
	 * same holds for getParity and getStopBits.
	 */
	public final byte getDataBits()
	{
		byte ret = 0;
		try
		{
			byte res = (byte) AnalyticsLogger.getPackedField(Integer.valueOf(settings), 3);
			ret =  res;
		}
		catch (Exception e)
		{}
		
		return ret;
	}

	public final byte getParity()
	{
		byte ret = 0;
		try
		{
			byte res = (byte) AnalyticsLogger.getPackedField(Integer.valueOf(settings), 2);
			ret  = res;
		}
		catch (Exception e)
		{}

		return ret;
	}

	public final byte getStopBits()
	{
		byte ret = 0;
		try
		{
			byte res =(byte)AnalyticsLogger.getPackedField(Integer.valueOf(settings), 1);
			ret = res;
		}
		catch (Exception e)
		{}

		return ret;
	}

	public final boolean isLocked()
	{
		return ((flags >> 1) & 0x01) != 0;
	}

	/**
	 * A non-integer baud rate becomes 9600, data bits outside 7 and 8 become 8, parity outside 0
	 * (none) to 4 (space) becomes 0, and stop bits outside 1 and 2 become 1.
	 */
	public final void validateSettings()
	{
		boolean baudValid = false;
		boolean dataValid = false;
		boolean parityValid = false;
		boolean stopValid = false;

		try
		{
			Integer.parseInt(baudRate);
			baudValid = true;
		}
		catch (NumberFormatException e)
		{
			setBaudRate(9600);
		}

		// All three fields are read before any repair, and each setter parses settings again, so
		// repairs build on one another. From a fresh "0", data bits become 8, stop bits 1, and
		// parity 0 is kept.
		byte data = getDataBits();
		byte parity = getParity();
		byte stopBits = getStopBits();

		if (data == 7 || data == 8)
			dataValid = true;
		else
		{
			setDataBits((byte)8);
		}
		if (stopBits == 1 || stopBits == 2)
			stopValid = true;
		else
		{
			setStopBits((byte) 1);
		}

		if (parity >= 0 && parity <= 4)
			parityValid = true;
		else
		{
			setParity((byte) 0);
		}

		// updateState runs only when a repair was made.
		if (!(baudValid && dataValid && parityValid && stopValid))
			updateState();
	}

	public final void touchTimestamps()
	{
		System.currentTimeMillis();
		System.currentTimeMillis();
	}

	/**
	 * Low half of statusWord, the register area used by applyAddressOffset.
	 */
	public final int getStatusLow()
	{
		return this.statusWord & 0xFFFF;
	}

	// Moves the base address into the range of its register area once, then marks it as done
	public final void applyAddressOffset()
	{
		if (!isLocked())
		{
			int area = getStatusLow();
			int address = baseAddress;
			// A disabled point moves up one before the offset, so base 10 with area 3 becomes
			// 400011. Areas other than 1 to 4 add nothing.
			if (!isEnabled())
				address++;

			switch (area)
			{
				case 1:
					address += 0;
					break;
				case 2:
					address += 100000;
					break;
				case 3:
					address += 400000;
					break;
				case 4:
					address += 300000;
					break;
			}

			baseAddress = address;
			// Setting the locked bit makes every later call a no-op.
			setLocked(true);
		}
	}

	/**
	 * Raises length to the minimum of 1, 2 or 4 picked by the ErrorCodes.ordinal result for
	 * dataType. It never shortens, and an unlisted result leaves length as it is.
	 */
	public final void clampLength()
	{
		int maxLen = 0;

		switch (ErrorCodes.ordinal(dataType))
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 7:	
			case 8: 
			case 9:
				maxLen = 1;
				break;
			case 4:
			case 5:
			case 10:	
				maxLen = 2;
				break;
			case 6:
			case 11:
			case 12: 
				maxLen = 4;
				break;

			default:
				return;
		}

		if (this.length < maxLen)
			this.length =  maxLen;
	}

	public final int getScanRate()
	{
		return scanRate;
	}

	public final boolean isEnabled()
	{
		return ((flags >> 0) & 0x01) != 0;
	}

	public final int getBaseAddress()
	{
		return baseAddress;
	}
	
	public final int getMappedByteOrder()
	{
		return ErrorCodes.ordinal(byteOrder);
	}

	/**
	 * Returns the offset inside [baseAddress, baseAddress + length); with base 400011 and length
	 * 4, address 400013 gives 2, and addresses outside give -1.
	 */
	public final int toLocalIndex(int absoluteAddress)
	{
		if (absoluteAddress >= 0 && absoluteAddress >= baseAddress && absoluteAddress < baseAddress + length)
			return absoluteAddress - baseAddress;
		return -1;
	}

	/**
	 * Stores val as the point value and builds pendingWrite from the Modbus function code
	 * AnalyticsLogger picks for the address. Codes 5 and 15 (coil writes) carry one boolean, val
	 * != 0. Codes 6 and 16 (register writes) carry val as one int. Other codes clear both
	 * payloads.
	 */
	public final void writeRegister(int address, int val)
	{
		try
		{
			if (address >= 0)
			{
				this.value = val;
				pendingWrite = new SelectionState(address);

				pendingWrite.capacity = address;

				if (pendingWrite.capacity >= 0)
				{
					pendingWrite.position = AnalyticsLogger.getFunctionCode(-1, pendingWrite.capacity, 1);

					switch (pendingWrite.position)
					{
						case 5:
						case 15:
							pendingWrite.setBooleans(new boolean[]{val != 0});
							break;

						case 6:
						case 16:
							pendingWrite.setInts(new int[]{val});
							break;

						default:
							pendingWrite.bits = null;
							pendingWrite.items = null;
							break;
					}
				}

				Log.i("Write Regs --", address + "=" + val);
			}
			else
			{
				pendingWrite = null;
			}
		}
		catch (Exception e)
		{e.printStackTrace();}
	}

	@Override
	public final RegisterDevice clone()
	{
		try
		{
			return (RegisterDevice) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError();
		}
	}

	/**
	 * rawValue is kept even if parsing fails. Stored type code 4 reads binary text, so "101" gives
	 * 5; other types use Float.valueOf. On success bit j of the integer part goes into bits[j] for
	 * j below length, so length 3 and value 5 give {true,false,true}. On a parse failure the value
	 * becomes NaN and bits are untouched.
	 */
	public final void setTextValue(String name)
	{
		rawValue = name;
		
		try
		{
			float destDataVal;

			switch (dataType)
			{
				case 4:
					destDataVal = Integer.parseInt(rawValue, 2);
					break;
				default:
				{
					destDataVal = Float.valueOf(rawValue);
					break;
				}
			}

			this.value = destDataVal;


			// Ensures coils and bits exist, reallocated at this length when needed, and clears
			// coil 0 before the bits are filled.
			setCoil(0, length, false);

			int intVal = (int)destDataVal;

			for (int j = 0; j < length; j++)
				if (bits != null && j <bits.length)
					bits[j] = (((1 << j) & intVal) != 0);
		}
		catch (NumberFormatException nfe)
		{
			this.value = Float.NaN;
		}

	}

	public final void editItem(String input, int key, int requestType)
	{
		String modifiedOptions = "";

		// requestType 1 does nothing. Types 2 and 3 add or replace, 4 and 5 move, 6 deletes, and 7
		// clears all items.
		switch (requestType - 1)
		{
			case 0: break;
			case 1:
			case 2: 
			{
				if(isCondition(input))
				{
					// An input whose key already exists replaces that item, so "1=On" with input
					// "1=Run" becomes "1=Run". A new key is appended, so "1=On" with "0=Off"
					// becomes "1=On~0=Off". Input that is not a condition is ignored.
					if(findIndex(input) >= 0)
					{
						try
						{
							if(isCondition(input))
							{
								int index = findIndex(input);
								if(index >=0)
								{
									String[] tokens = getItems();
									if(tokens==null)
										break;
									if(index <= tokens.length)
										tokens[index] = input;
									modifiedOptions = joinTokens(tokens);
									options = modifiedOptions;
								}
							}
						}
						catch (Exception e)
						{e.printStackTrace();}
					}
					else
					{
						try
						{
							if(isCondition(input))
							{
								modifiedOptions = options.length() > 0 ? options + "~" + input : input;
								options = modifiedOptions;
							}
						}
						catch (Exception e)
						{e.printStackTrace();}

					}
				}

			} 
			break;
			case 3: 
			case 4: 
			case 5:
			{
				try
				{
					String[] tokens = getItems();
					if(tokens == null)
						break;
					// Here key is a position, not an item key; an empty options string makes
					// getItems return null, and the method leaves options unchanged.
					if(key < tokens.length)
					{
						String[] newTokens = new String[tokens.length -1];
						switch (requestType)
						{
							// Deleting position 1 from "a~b~c" gives "a~c".
							case 6: 
							{
								int writeIdx = 0;
								for (int i = 0; i < tokens.length; i++)
								{
									if (key == i)
										continue;
									newTokens[writeIdx++] = tokens[i];
								}
								modifiedOptions = joinTokens(newTokens);
								options = modifiedOptions;
								break;
							}
							case 4:
							case 5:
							{
								// Type 4 swaps the item with the one before it and type 5 with the
								// one after, so type 4 at position 2 turns "a~b~c" into "a~c~b".
								// At the first or last position the item is swapped with itself,
								// leaving the list unchanged.
								newTokens = tokens.clone();

								int oldIndex = key;
								int targetIdx = oldIndex;

								if (requestType == 5 && (oldIndex < newTokens.length - 1))
									targetIdx = oldIndex + 1;

								if (requestType == 4 && (oldIndex > 0))
									oldIndex -= 1;

								newTokens[oldIndex] = tokens[targetIdx];
								newTokens[targetIdx] = tokens[oldIndex];

								modifiedOptions = joinTokens(newTokens);
								options = modifiedOptions;
								break;
							}
						}
					}
				}

				catch (Exception e)
				{e.printStackTrace();}

			} 
			break;
			case 6: 
			{
				options="";
				break;
			}
		}

	}
}
