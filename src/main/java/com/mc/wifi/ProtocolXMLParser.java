/*
 * Reads an XML protocol description from a stream into a ProtocolBean, or pulls only the version
 * string out of it. parse and parseVersion both set up a namespace-unaware pull parser, move to
 * the root "main" element and hand off to readMain or readVersion. readMain walks the root's
 * children: it sends "system" to readSystem and "Datas"/"Setups" to readDatas/readSetups, and it
 * fills the show ids inline. All of these write into the shared protocol field. readDatas and
 * readSetups use the counts that readSystem stored, so "system" must come before those sections in
 * the document.
 */
package com.mc.wifi;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProtocolXMLParser {

	/**
	 * Bean built by the current parse call; readMain replaces it each time, and readSystem,
	 * readDatas and readSetups read and write it, so they rely on readMain having created it
	 * first.
	 */
	ProtocolBean protocol = null;
	/**
	 * Holds the last version found by readVersion and is never reset, so a document without
	 * system/Ver/Ver returns the value from an earlier parseVersion call on the same instance, or
	 * "" the first time.
	 */
	String protocolVersion = "";

	public ProtocolBean parse(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding makes the pull parser detect the encoding itself.
		parser.setInput(in, null);
		// nextTag moves past the prolog to the root start tag, which must be "main" or the require
		// in readMain/readVersion throws.
		parser.nextTag();
		return readMain(parser);
	}

	public String parseVersion(InputStream in) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		parser.nextTag();
		return readVersion(parser);
	}

	/**
	 * Looks only for the text of a Ver element nested inside another Ver under system, e.g.
	 * <system><Ver><Ver>1.2</Ver></Ver></system>; every other element at any level is skipped
	 * whole.
	 */
	private String readVersion(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		String parseName;

		parser.require(XmlPullParser.START_TAG, null, "main");
		// Each of these loops ends on the END_TAG of the element it was entered on, because every
		// child start tag is consumed through its own end tag by readText, skip or a nested loop;
		// whitespace TEXT events fall through the START_TAG check.
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				parseName = parser.getName();
				System.out.println("parseName=" + parseName);

				// 处理system节点
				if (parseName.equals("system")) {
					parser.require(XmlPullParser.START_TAG, null, "system");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("Ver")) {
								parser.require(XmlPullParser.START_TAG, null,
										"Ver");
								while (parser.next() != XmlPullParser.END_TAG) {
									if (parser.getEventType() == XmlPullParser.START_TAG) {
										if (parser.getName().equals("Ver")) {
											protocolVersion = readText(parser, "Ver");
										} else {
											skip(parser);
										}
									}
								}
							}
							else {
								skip(parser);
							}
						}
					}
				} else {
					skip(parser);
				}

			}
		}
		return protocolVersion;
	}

	private ProtocolBean readMain(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		// A fresh bean per call, so values from an earlier parse do not carry into this one.
		protocol = new ProtocolBean();

		String parseName;

		parser.require(XmlPullParser.START_TAG, null, "main");
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				parseName = parser.getName();
				System.out.println("parseName=" + parseName);

				// 处理system节点
				if (parseName.equals("system")) {
					readSystem(parser);
				} else if (parseName.equals("datashow")) {
					parser.require(XmlPullParser.START_TAG, null, "datashow");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("db_show_id1")) {
								// Integer.parseInt throws NumberFormatException on empty or
								// non-numeric text here, which propagates out of parse; bit, min
								// and max in readDatas default to 0 instead.
								int id = Integer.parseInt(readText(parser,
										"db_show_id1"));
								protocol.setDataShowId(id);
							} else {
								skip(parser);
							}
						}
					}
				} else if (parseName.equals("setupshow")) {
					parser.require(XmlPullParser.START_TAG, null, "setupshow");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("setup_show_id1")) {
								int id = Integer.parseInt(readText(parser,
										"setup_show_id1"));
								protocol.setSetupShowId1(id);
							} else if (parser.getName().equals("setup_show_id2")) {
								int id = Integer.parseInt(readText(parser,
										"setup_show_id2"));
								protocol.setSetupShowId2(id);
							} else {
								skip(parser);
							}
						}
					}
				} else if (parseName.equals("startstopshow")) {
					parser.require(XmlPullParser.START_TAG, null,
							"startstopshow");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("start_stop_id")) {
								int id = Integer.parseInt(readText(parser,
										"start_stop_id"));
								protocol.setStartStopShowId(id);
							} else {
								skip(parser);
							}
						}
					}
				} else if (parseName.equals("startstopsetup")) {
					parser.require(XmlPullParser.START_TAG, null,
							"startstopsetup");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							// start_stop_id appears in both startstopshow and startstopsetup, and
							// the enclosing section decides which setter receives it.
							if (parser.getName().equals("start_stop_id")) {
								int id = Integer.parseInt(readText(parser,
										"start_stop_id"));
								protocol.setStartStopSetupId(id);
							} else {
								skip(parser);
							}
						}
					}
				} else if (parseName.equals("Datas")) {
					// readDatas uses protocol.getDataCount(); if system has not been read yet,
					// that is whatever value a new ProtocolBean starts with.
					List<DataBean> dataList = readDatas(parser);
					protocol.setDataList(dataList);
				} else if (parseName.equals("Setups")) {
					List<SetupBean> setupList = readSetups(parser);
					protocol.setSetupList(setupList);
				} else {
					skip(parser);
				}

			}
		}
		return protocol;
	}

	/**
	 * Collects values in locals and writes them to protocol only after the closing system tag, so
	 * missing children leave "" for text and 0 for counts. Ver and name are wrappers holding a
	 * same-named child with the text, while DataCount and SetupCount sit inside Data and Setup.
	 */
	private void readSystem(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String version = "";
		String deviceName = "";
		int dataCount = 0;
		int setupCount = 0;

		parser.require(XmlPullParser.START_TAG, null, "system");
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String nodeName = parser.getName();

				if (nodeName.equals("Ver")) {
					parser.require(XmlPullParser.START_TAG, null, "Ver");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("Ver")) {
								version = readText(parser, "Ver");
							} else {
								skip(parser);
							}
						}
					}
				} else if (nodeName.equals("name")) {
					parser.require(XmlPullParser.START_TAG, null, "name");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("name")) {
								deviceName = readText(parser, "name");
							} else {
								skip(parser);
							}
						}
					}
				} else if (nodeName.equals("Data")) {
					parser.require(XmlPullParser.START_TAG, null, "Data");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("DataCount")) {
								dataCount = Integer.parseInt(readText(parser,
										"DataCount"));
							} else {
								skip(parser);
							}
						}
					}
				} else if (nodeName.equals("Setup")) {
					parser.require(XmlPullParser.START_TAG, null, "Setup");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("SetupCount")) {
								setupCount = Integer.parseInt(readText(parser,
										"SetupCount"));
							} else {
								skip(parser);
							}
						}
					}
				} else {
					skip(parser);
				}

			}
		}
		protocol.setVersion(version);
		protocol.setDeviceName(deviceName);
		protocol.setDataCount(dataCount);
		protocol.setSetupCount(setupCount);
	}

	/**
	 * Accepts children named Data1, Data2, ... in sequence and skips any child that is not the
	 * currently expected name. i advances only while below dataCount, so with dataCount 3 the
	 * matches are Data1 (i to 2), Data2 (i to 3), then Data3, and any further Data3 is also
	 * accepted while i stays at 3. With dataCount 0 or 1 only Data1 elements are read, and a Data2
	 * appearing before Data1 is skipped.
	 */
	private List<DataBean> readDatas(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		List<DataBean> dataList = new ArrayList<DataBean>();

		int i=1;
		int dataCount = protocol.getDataCount();
		
		parser.require(XmlPullParser.START_TAG, null, "Datas");
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {

				
				if (parser.getName().equals("Data"+i)) {
					DataBean data = new DataBean();
					
					parser.require(XmlPullParser.START_TAG, null, "Data"+i);
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("name")) {
								data.setDataName(readText(parser, "name"));
							} else if (parser.getName().equals("addr")) {
								// addr and isshow have no empty check, so an empty element throws
								// NumberFormatException; bit, min and max fall back to 0 instead.
								data.setByteAddress(Integer.parseInt(readText(parser, "addr")));
							} else if (parser.getName().equals("type")) {
								data.setDataType(readText(parser, "type"));
							}else if (parser.getName().equals("bit")) {
								String bit = readText(parser, "bit");
								if(!bit.equals("")){
									data.setBitAddress(Integer.parseInt(bit));
								}else{
									data.setBitAddress(0);
								}
							}else if (parser.getName().equals("min")) {
								String min = readText(parser, "min");
								if(!min.equals("")){
									data.setMin(Integer.parseInt(min));
								}else{
									data.setMin(0);
								}								
								
							}else if (parser.getName().equals("max")) {
								String max =  readText(parser, "max");
								if(!max.equals("")){
									data.setMax(Integer.parseInt(max));
								}else{
									data.setMax(0);
								}								 
							}else if (parser.getName().equals("unit")) {
								data.setUnit(readText(parser, "unit"));
							}else if (parser.getName().equals("meno")) {
								data.setGroupName(readText(parser, "meno"));
							}else if (parser.getName().equals("valuetext")) {
								data.setValueText(readText(parser, "valuetext"));
							}else if (parser.getName().equals("isshow")) {
								data.setIsShow(Integer.parseInt(readText(parser, "isshow")));
							}else {
								skip(parser);
							}
						}
					}
					
					
					// Added even when none of its children matched, leaving the bean's defaults.
					dataList.add(data);
					if(i<dataCount){
						i++;
					}
				} else {
					skip(parser);
				}

			}
		}
		
		return dataList;
	}
	
	/**
	 * Uses the same sequential Setup1, Setup2, ... matching as readDatas, bounded by the
	 * SetupCount stored by readSystem, and adds the FCode, off and on fields.
	 */
	private List<SetupBean> readSetups(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		List<SetupBean> setupList = new ArrayList<SetupBean>();

		int i=1;
		int setupCount = protocol.getSetupCount();
		
		parser.require(XmlPullParser.START_TAG, null, "Setups");
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {

				
				if (parser.getName().equals("Setup"+i)) {
					SetupBean setup = new SetupBean();
					
					parser.require(XmlPullParser.START_TAG, null, "Setup"+i);
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							if (parser.getName().equals("FCode")) {
								setup.setFCode(readText(parser, "FCode"));
							}else if (parser.getName().equals("name")) {
								setup.setDataName(readText(parser, "name"));
							} else if (parser.getName().equals("addr")) {
								setup.setByteAddress(Integer.parseInt(readText(parser, "addr")));
							} else if (parser.getName().equals("type")) {
								setup.setDataType(readText(parser, "type"));
							}else if (parser.getName().equals("bit")) {
								String bit = readText(parser, "bit");
								if(!bit.equals("")){
									setup.setBitAddress(Integer.parseInt(bit));
								}else{
									setup.setBitAddress(0);
								}
							}else if (parser.getName().equals("min")) {
								String min = readText(parser, "min");
								if(!min.equals("")){
									setup.setMin(Integer.parseInt(min));
								}else{
									setup.setMin(0);
								}								
								
							}else if (parser.getName().equals("max")) {
								String max =  readText(parser, "max");
								if(!max.equals("")){
									setup.setMax(Integer.parseInt(max));
								}else{
									setup.setMax(0);
								}								 
							}else if (parser.getName().equals("unit")) {
								setup.setUnit(readText(parser, "unit"));
							}else if (parser.getName().equals("meno")) {
								setup.setGroupName(readText(parser, "meno"));
							}else if (parser.getName().equals("valuetext")) {
								setup.setValueText(readText(parser, "valuetext"));
							}else if (parser.getName().equals("isshow")) {
								setup.setIsShow(Integer.parseInt(readText(parser, "isshow")));
							}else if (parser.getName().equals("off")) {
								// off and on are set only when non-empty; an empty or missing
								// element leaves SetupBean's default of 0.
								String off = readText(parser, "off");
								if(!off.equals("")){
									setup.setStartOff(Integer.parseInt(off));
								}								
							}else if (parser.getName().equals("on")) {
								String on = readText(parser, "on");
								if(!on.equals("")){
									setup.setStartOn(Integer.parseInt(on));
								}								 
							}else {
								skip(parser);
							}
						}
					}
					
					
					setupList.add(setup);
					if(i<setupCount){
						i++;
					}
				} else {
					skip(parser);
				}

			}
		}
		return setupList;
	}

	// Extracts the text value of the given tag.
	private String readText(XmlPullParser parser, String parserName)
			throws IOException, XmlPullParserException {
		// For an empty element such as <x/>, next() returns END_TAG at once and the result stays
		// "". After text, nextTag moves on; if a child element follows the text, or the element
		// begins with a child instead of text, the final require throws, so only text-only
		// elements pass. The cursor ends on this element's end tag.
		String result = "";
		parser.require(XmlPullParser.START_TAG, null, parserName);
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, parserName);
		return result;
	}

	/**
	 * Must be called on a START_TAG. It consumes the whole subtree by counting nested tags, e.g.
	 * <a><b/></a>: b's start raises depth to 2, b's end lowers it to 1, a's end to 0. It returns
	 * with the parser on that matching end tag.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
