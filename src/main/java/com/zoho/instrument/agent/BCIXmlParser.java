/*
 * Reads an XML configuration with a SAX parser and builds a static map from class name to
 * ClassConfig. Each class element creates one entry, and the method elements after it are added to
 * that entry. The transformer later uses the static lookups to choose classes and methods to
 * rewrite, so loadFromFile must finish before the first class is checked.
 */
package com.zoho.instrument.agent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BCIXmlParser extends DefaultHandler{
	
	/**
	 * Static and shared by every parser instance; a second class element with the same name
	 * replaces the earlier entry and its methods.
	 */
	private static Map<String,ClassConfig> map = new HashMap<String,ClassConfig>();
	/**
	 * Method elements attach to the most recent class element, so each method needs a class
	 * element before it.
	 */
	private ClassConfig currentClassConfig;

	public void loadFromFile(String filePath) throws Exception {
		File file = new File(filePath);
		// A missing file returns without error and leaves the map unchanged, so no class is
		// instrumented.
		if(file.exists()){
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are never resolved from the configuration file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(filePath, this);
		}
	}
	
	@Override
	public void startElement(String uri, String localName,
	String qName, Attributes att) {
		if(qName.equals("class")){
			String className = att.getValue("name");
			String callClass = att.getValue("call");
			String imports = att.getValue("imports");
			currentClassConfig = new ClassConfig(
				className,callClass, imports
			);
			map.put(className,currentClassConfig);
		}
		else if(qName.equals("method")){
			currentClassConfig.addMethodToBeInstrumented(
				att.getValue("name"),
				att.getValue("operation"),
				att.getValue("params"),
				att.getValue("setters"),
				att.getValue("code")
			);
		}
	}
	
	public static ClassConfig getClassConfiguration(String className){
		return map.get(className);
	}
	
	public static boolean isClassToBeInstrumented(String className){
		return map.containsKey(className);
	}

}
