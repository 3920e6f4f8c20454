/*
 * When the button is pressed, parses a protocol description from the asset Na866600.xml and
 * decodes a fixed sample frame with it. The first data item is shown in a text view as group,
 * name, value and unit. Setup items are sorted by group name into an expandable list.
 * groupBeanList and childList are handed to the adapter in initDetailList and then filled in
 * place, which is why the click ends with notifyDataSetChanged.
 */
package com.mc.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.adapter.DeviceDetailListAdapter;
import com.mc.monitor.bean.DeviceDetailChildBean;
import com.mc.monitor.bean.DeviceDetailGroupBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class XMLActivity extends Activity
{
	private ExpandableListView detailListView = null;
	/**
	 * Group names already added; this keeps any group from being listed twice, across clicks as
	 * well, so a second click adds nothing.
	 */
	private List<String> groupList = new ArrayList<String>();
	private List<DeviceDetailGroupBean> groupBeanList = new ArrayList<DeviceDetailGroupBean>();
	/**
	 * Index-aligned with groupBeanList: childList.get(i) holds the visible children of group i.
	 */
	private List<List<DeviceDetailChildBean>> childList = new ArrayList<List<DeviceDetailChildBean>>();

	private DeviceDetailListAdapter detailAdapter = null;
	private Button parseBtn = null;
	private TextView parseText = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parse_xml);
		parseBtn = (Button)findViewById(R.id.parse_btn);
		parseText = (TextView) findViewById(R.id.parse_text);
		detailListView = (ExpandableListView) findViewById(R.id.data_list_view);
		// The adapter must exist before any click, because the click only changes the shared lists
		// and then notifies it.
		initDetailList();
		parseBtn.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				InputStream is;
				try {
					is = getAssets().open("Na866600.xml");		
					try
					{
						//用于解析测试的示例报文
						String order = "010321170c0100010c010166860000000000010304501500de00de00dd13ba13ba000000000300000200000000000000003af5be";
						ProtocolXMLParser parser = new ProtocolXMLParser();
						ProtocolBean bean = parser.parse(is);
						// An empty data list throws IndexOutOfBoundsException, which is caught
						// below, and nothing is shown.
						DataBean dataBean = bean.getDataList().get(0);
						String groupName = dataBean.getGroupName();
						String name = bean.getDataList().get(0).getDataName();
						int value = CommunicationUtil.getDataValue(bean.getDataList().get(0).getByteAddress(),
								bean.getDataList().get(0).getDataType(),
								bean.getDataList().get(0).getBitAddress(),
								order);
						String valueStr = CommunicationUtil.getShowValue(value, bean.getDataList().get(0).getValueText());
						String unit = bean.getDataList().get(0).getUnit();
						parseText.setText(groupName+":"+name+"/"+valueStr+unit);
						
						for(int i = 0; i < bean.getSetupList().size(); i++)
						{
							SetupBean setup = bean.getSetupList().get(i);
							DeviceDetailGroupBean groupBean = new DeviceDetailGroupBean();
							groupBean.setName(setup.getGroupName());
							// The first setup with a new group name creates that group, and the
							// inner loop gathers every setup with that name. Example: setups in
							// groups A, B, A give group A, with children from the first and third,
							// and then group B.
							if(!groupList.contains(setup.getGroupName()))
							{
								groupList.add(setup.getGroupName());
								groupBeanList.add(groupBean);
								List<DeviceDetailChildBean> cList = new ArrayList<DeviceDetailChildBean>();
								for(int j = 0; j < bean.getSetupList().size(); j++)
								{
									if(setup.getGroupName().equals(bean.getSetupList().get(j).getGroupName()))
									{
										// Only items with isShow 1 become children; a group whose
										// items are all hidden is still added, with an empty child
										// list.
										if(bean.getSetupList().get(j).getIsShow() == 1)
										{
											DeviceDetailChildBean df = new DeviceDetailChildBean();
											df.setName(bean.getSetupList().get(j).getDataName());
											df.setValue(CommunicationUtil.getShowValue(CommunicationUtil.getDataValue(bean.getSetupList().get(j).getByteAddress(),
													bean.getSetupList().get(j).getDataType(),
													bean.getSetupList().get(j).getBitAddress(),
													order), bean.getSetupList().get(j).getValueText()));
											df.setUnit(bean.getSetupList().get(j).getUnit());
											cList.add(df);
										}
									}
								}
								// Added in the same branch as groupBeanList, which keeps the two
								// lists aligned.
								childList.add(cList);
							}

						}
						detailAdapter.notifyDataSetChanged();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void initDetailList()
	{
		detailAdapter = new DeviceDetailListAdapter(this, groupBeanList, childList);
		detailListView.setAdapter(detailAdapter);
	}
}
