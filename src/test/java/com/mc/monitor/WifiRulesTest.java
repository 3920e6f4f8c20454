/*
 * Robolectric tests for the WiFi side of the app. The first test builds XMLActivity, presses its
 * parse button and checks both the decoded text and the grouped list that the click fills. The
 * other tests call CommunicationUtil, DataUtil, HEXUtil and ProtocolXMLParser directly and compare
 * hex strings, values or list sizes. No state is shared between tests.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mc.monitor.bean.DeviceDetailChildBean;
import com.mc.monitor.bean.DeviceDetailGroupBean;
import com.mc.wifi.CommunicationUtil;
import com.mc.wifi.DataUtil;
import com.mc.wifi.HEXUtil;
import com.mc.wifi.ProtocolBean;
import com.mc.wifi.ProtocolXMLParser;
import com.mc.wifi.XMLActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The protocol viewer and the frame rules the WiFi jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

	@Test
	public void protocolViewerDecodesSampleFrame() {
		// setup() runs create, start and resume, so the views exist before the click.
		XMLActivity x = Robolectric.buildActivity(XMLActivity.class).setup().get();
		// The click fills both parse_text and the list adapter that the assertions below read.
		x.findViewById(R.id.parse_btn).performClick();
		assertEquals("温度:室内温度/22.2℃", ((TextView) x.findViewById(R.id.parse_text)).getText().toString());
		ExpandableListView list = (ExpandableListView) x.findViewById(R.id.data_list_view);
		// A null private mGroupIndicator means the expand arrow drawable has been cleared on this
		// list.
		assertNull(ReflectionHelpers.getField(list, "mGroupIndicator")); // nothing drawn over the group names
		ExpandableListAdapter a = list.getExpandableListAdapter();
		assertEquals(3, a.getGroupCount());
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < 3; g++) {
			sb.append(((DeviceDetailGroupBean) a.getGroup(g)).getName()).append(':');
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				DeviceDetailChildBean b = (DeviceDetailChildBean) a.getChild(g, c);
				sb.append(b.getName()).append('=').append(b.getValue()).append(b.getUnit()).append(' ');
			}
		}
		// Each group adds "name:" and each child adds "name=valueunit " with a trailing space, so
		// the expected string ends in a space.
		assertEquals("系统:开关机=0 温度设置:设定温度=22.2℃ 模式设置:运行模式=自动 ", sb.toString());
	}

	@Test
	public void commandsCarryModbusCrcLowByteFirst() {
		// Frame layout: address 01, function 03, four register bytes, then the two CRC bytes (here
		// 445e) with the low byte first.
		assertEquals("0103ffffffff445e", HEXUtil.bytesToHexString(CommunicationUtil.readRealTimeDataOrder("01")));
		assertEquals("0103fffffff1c59a", HEXUtil.bytesToHexString(CommunicationUtil.readSetDataOrder("01")));
		assertEquals("0106fffffff4000200e84e3d", HEXUtil.bytesToHexString(CommunicationUtil.setDataOrder("01", "F02", "232")));
		// F12 gives register 000c (12), and -5 is written as the 16-bit two's complement fffb.
		assertEquals("0106fffffff4000cfffb2fc3", HEXUtil.bytesToHexString(CommunicationUtil.setDataOrder("01", "F12", "-5")));
		// Each hex byte becomes two decimal digits: 17→23, 0c→12, 01→01, 00→00, 01→01, 0c→12,
		// giving 231201000112.
		assertEquals(231201000112L, Long.parseLong(CommunicationUtil.getFormatedSid("170c0100010c")));
	}

	@Test
	public void valueWithoutKeyAndSplitBytes() {
		// Value 2 has no "2:" entry in the map string, so the number itself comes back as text.
		assertEquals("2", CommunicationUtil.getShowValue(2, "1:制热,3:自动")); // no key, no ALL: the plain value
		byte[] head = new byte[2], tail = new byte[3];
		// The first 2 bytes go to head and the remaining 3 to tail.
		new DataUtil().splitByteArray(new byte[] {1, 2, 3, 4, 5}, head, tail, 2);
		assertEquals("0102/030405", HEXUtil.bytesToHexString(head) + "/" + HEXUtil.bytesToHexString(tail));
	}

	@Test
	public void parserKeepsSetupsBeyondTheDataCount() throws Exception {
		// %d fills in each item's name (n0, n1, ...) so the entries stay distinct.
		String item = "<name>n%d</name><addr>24</addr><type>byte</type><bit></bit><min>0</min><max>9</max><unit></unit>"
				+ "<meno>g</meno><valuetext></valuetext><isshow>1</isshow>";
		// SetupCount 3 is larger than DataCount 1, which is the case this test covers.
		StringBuilder xml = new StringBuilder("<main><system><Ver><Ver>2</Ver></Ver><name><name>d</name></name>"
				+ "<Data><DataCount>1</DataCount></Data><Setup><SetupCount>3</SetupCount></Setup></system><Datas><Data1>"
				+ String.format(item, 0) + "</Data1></Datas><Setups>");
		for (int i = 1; i <= 3; i++) {
			xml.append("<Setup").append(i).append("><FCode>F0").append(i).append("</FCode>").append(String.format(item, i))
					.append("</Setup").append(i).append('>');
		}
		ProtocolBean p = new ProtocolXMLParser().parse(new ByteArrayInputStream(
				xml.append("</Setups></main>").toString().getBytes(StandardCharsets.UTF_8)));
		assertEquals(1, p.getDataList().size());
		// All three setups are kept; none is cut to the data count of 1.
		assertEquals(3, p.getSetupList().size());
		assertEquals("F03", p.getSetupList().get(2).getFCode());
	}
}
