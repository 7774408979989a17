package com.belrerel.android.momentum.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class to return an appropriate XmlPullParser used to parse FOLIO model
 * definitions from XML. The parser is created via Xml.newPullParser() and
 * falls back to a standard XmlPullParserFactory parser if that fails.
 * 
 */
public class PullParserFactory
{
	/**
	 * Singleton instance
	 */
	private static PullParserFactory _instance = null;

	/**
	 * Pull parser factory used to create an XML parser
	 */
	private XmlPullParserFactory _factory = null;

	/**
	 * Private constructor to prevent instantiation and enforce use of the
	 * singleton instance.
	 */
	private PullParserFactory()
	{
		// A factory failure is rethrown unchecked, so getInstance fails instead of returning an
		// instance with no factory.
		try
		{
			_factory = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Accessor to return the singleton instance. Method is synchronized so we
	 * can have multiple threads accessing this in a thread-safe manner.
	 * 
	 * @return The singleton instance.
	 */
	public static synchronized PullParserFactory getInstance()
	{
		// Created on the first call under the class lock, so concurrent callers share one
		// instance.
		if (_instance == null)
			_instance = new PullParserFactory();

		return _instance;
	}

	/**
	 * Method returns a new XML parser.
	 * 
	 * @return The XML parser.
	 */
	public XmlPullParser buildParser()
	{
		XmlPullParser parser = null;

		try
		{
			try
			{
				// The platform parser is tried first. An AssertionError leaves parser null, and
				// the factory below is used instead.
				parser = Xml.newPullParser();
			} catch (AssertionError e)
			{
				// fall back to the factory parser below
			}

			if (parser == null)
			{
				// Each call returns a new parser, so callers never share one.
				parser = _factory.newPullParser();
			}
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}

		return parser;
	}
}
