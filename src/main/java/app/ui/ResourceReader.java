/*
 * Reads fields out of an inflated little-endian buffer that starts with a version short of 5. The
 * int at offset 70 points to an optional extension block, where 0 means absent, and its first int
 * is compared against a minimum before each field in it is read. Strings are NUL-terminated at a
 * short offset plus the base int at 36, decoded as UTF-8 when the extension names that charset and
 * as Latin-1 otherwise. Message entries are found through bucket chains under a root offset, and
 * the offsets listMessages returns are what the per-entry getters take.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceReader
{
	byte[] data;
	private boolean utf8 = false;
	/**
	 * Kept only when the short it points to is at most 1; otherwise the constructor resets it to 0
	 * and getDepth reports 1.
	 */
	int extOffset = 0;

	public ResourceReader(byte[] d) throws Exception
	{
		data = Inflater.inflate(d);
		int off = readInt(70);
		if((off != 0) && (readInt(off) >= 34))
			utf8 = readString(readShort(off + 32)).toUpperCase().equals("UTF-8");
		if(data.length < 2)
			throw new Exception("Empty Data");
		if(readShort(0) != 5)
			throw new Exception("Wrong Data Version");

		off = readInt(70);
		if(off > 0)
		{
			extOffset = readInt(off + 12);
			if(getDepth() > 1)
				extOffset = 0;
		}
	}
	
	public final int readShort(int off)
	{
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return (data[off] & 0xFF) + ((data[off + 1] & 0xFF) << 8);
	}

	public final int readInt(int off)
	{
		return (data[off] & 0xFF) + ((data[off + 1] & 0xFF) << 8) +
		((data[off + 2] & 0xFF) << 16) + ((data[off + 3] & 0xFF) << 24);
	}

	/**
	 * The offset is relative to the base int at 36; bytes are counted up to the first NUL.
	 */
	public final String readString(int off)
	{
		int len = 0;
		off += readInt(36);
		while(data[off + len] != 0)
			len++;
		if(utf8)
			return Codec.decodeUtf8(data, off, len);
		else
			return Codec.toLatin1String(data, off, len);
	}

	public final String getHeaderString(int off, int len)
	{
		int ptr = 0x30;
		// Reads at most six bytes from 0x30, stopping at the first NUL.
		for(len = 0; (len < 6 && data[ptr + len] != 0); len++);
		if(utf8)
			return Codec.decodeUtf8(data, ptr, len);
		else
			return Codec.toLatin1String(data, ptr, len);
	}

	public final boolean hasNamedDestination()
	{
		// Bit 1 of the int at 66 also decides whether the short at off + 26 means a text filter or
		// a via name.
		return (readInt(66) & 0x02) == 2;
	}

	public final int getStatus()
	{
		int off = readInt(70);
		return (off == 0) ? 0 : readInt(off + 4);
	}

	public final int getInfoCode()
	{
		int off = readInt(70);
		return (off == 0) ? 0 : readShort(off + 16);
	}

	public final int getSequence()
	{
		int off = readInt(70);
		// Unlike the other getters, this returns -1 rather than 0 when there is no extension
		// block.
		return (off == 0) ? -1 : readShort(off + 8);
	}

	public final String getName()
	{
		return readString(readShort(46));
	}

	public final String getSession()
	{
		int off = readInt(70);
		return (off == 0) ? null : readString(readShort(off + 10));
	}

	public final String getRemark()	// 0x14
	{
		int off = readInt(70);
		if((off != 0) && (readInt(off) >= 20))
			return readString(readShort(off + 18));
		else
			return "---";
	}

	public final String getTextFilter()	// 0x1C
	{
		int off = readInt(70);
		// Flag 2 decides whether the short at off + 26 is read as text filter or as via name.
		if((off != 0) && hasNamedDestination() && (readInt(off) >= 28))
			return readString(readShort(off + 26));
		else
			return "---";
	}

	public final String getDirectionId()	// 0x1E
	{
		int off = readInt(70);
		if((off != 0) && hasNamedDestination() && (readInt(off) >= 30))
			return readString(readShort(off + 28));
		else
			return "---";
	}

	public final String getViaName()	// 0x1C
	{
		int off = readInt(70);
		if((off != 0) && !hasNamedDestination() && (readInt(off) >= 28))
			return readString(readShort(off + 26));
		else
			return "---";
	}

	public final String getLoadToken()	// 0x24
	{
		int off = readInt(70);
		if((off != 0) && (readInt(off) >= 36))
			return readString(readShort(off + 34));
		else
			return "---";
	}
	
	public final int getDepth()
	{
		return (extOffset == 0) ? 1 : readShort(extOffset);
	}
	
	public final int getRootOffset()
	{
		int binOff = readInt(70);
		if((binOff == 0) || (readInt(binOff) < 24))
			return 0;
		int offset = readInt(binOff + 20);
		// A nonzero short at the root also yields 0, which callers treat as having no messages.
		return (readShort(offset) != 0) ? 0 : offset;
	}

	public final Enumeration listMessages()
	{
		Hashtable hashtable = new Hashtable();
		int pos = getRootOffset();
		if(pos == 0)
			return hashtable.elements();
		// The short at 30 is the number of bucket heads, stored as shorts just after the root.
		int v = readShort(30);
		for(int i = v - 1; i >= 0; i--)
		{
			int l = readShort(pos + 2 + (i << 1));
			// Each chain entry links to the next through its short at +16, and a 0 link ends the
			// chain.
			while(l != 0)
			{
				int options = readShort(pos + l + 4);
				if((options & 3) > 0)
					hashtable.put(readString(readShort(pos + l + 10)), new Integer(pos + l));
				l = readShort(pos + l + 16);
			}
		}
		return hashtable.elements();
	}
	
	public final boolean hasMessages()
	{
		int pos = getRootOffset();
		if(pos == 0)
			return false;
		int v = readShort(30);
		int k;
		// Returns true at the first nonempty bucket, without applying the option filter used in
		// listMessages.
		for(int i = 0; i < v; i++)
		{
			k = readShort(pos + 2 + (i << 1));
			if(k != 0)
				return true;
		}
		return false;
	}

	public final int getParentIndex(int idx)
	{
		idx = readShort(idx + 2);
		// 65535 marks a missing parent.
		return (idx == 65535) ? -1 : idx;
	}
	public final boolean isFlagSet(int idx)
	{
		return ((readShort(idx + 4) & 1) > 0);
	}
	public final String getMessageTitle(int idx)
	{
		return readString(readShort(idx + 12));
	}
	public final String getMessageText(int idx)
	{
		return readString(readShort(idx + 14));
	}
	
}
