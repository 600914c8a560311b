/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.utils is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.utils.xstream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;

/**
 * Reads and writes objects as XStream XML files (UTF-8). XStream's exceptions go through.
 */
public class ZXMLSerializer
{
	public static Object decodeFromXMLFile(XStream xstream, Path path) throws FileNotFoundException
	{
		return decodeFromXMLFile(xstream, path, null);
	}

	/**
	 * @param into if not null, the object filled from the file
	 */
	public static Object decodeFromXMLFile(XStream xstream, Path path, Object into) throws FileNotFoundException
	{
		return decode(xstream, new FileInputStream(path.toFile()), into);
	}

	/**
	 * Reads and closes the stream.
	 */
	public static Object decodeFromXMLFile(XStream xstream, InputStream in) throws FileNotFoundException
	{
		return decode(xstream, in, null);
	}

	private static Object decode(XStream xstream, InputStream in, Object into)
	{
		try (InputStream stream = in) {
			return xstream.fromXML(stream, into);
		}
		catch (IOException ex) {
			throw new StreamException(ex);
		}
	}

	public static void encodeToXMLFile(XStream xstream, Object o, Path path) throws IOException
	{
		try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xstream.toXML(o, writer);
		}
	}
}
