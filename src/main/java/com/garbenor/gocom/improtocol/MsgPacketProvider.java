/*
 * Turns an incoming msg stanza into a Msg packet by choosing, from the stanza's type attribute,
 * one of four pull-parsing loops: offline batch, revoke response, search response, reply list, or
 * an ordinary message by default. Each loop advances the shared XmlPullParser with next() until it
 * reads a msg end tag, and hands child elements to private helpers. Those helpers read their own
 * subtree and either return a Msg, Grp or Trs, or write into the Msg passed to them. Helpers not
 * declared here (parserMsg, parserGrpMsg, parserBuddyMsg, parserPlainDom, parseFileList) are
 * inherited from BaseMsgPacketProvider. Because the parser is shared, each helper resumes at the
 * event where the caller stopped, and the caller resumes where the helper left off.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.messageviewprovider.ReplyModel;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * Declares no fields of its own; all parse state lives in locals of each call.
 */
public class MsgPacketProvider extends BaseMsgPacketProvider 
{
	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		// Receives grp2 and trs items from the offline batch, kept apart from the unread lists
		// that go into msg.
		OfflineMsg offlineMsg = new OfflineMsg();
		Msg msg = new Msg();
		// The offline batch mixes msg, grp, whitelist, grp2, biz, trs and talks children, some of
		// them wrapped in g or s elements.
		if("offlinemsg".equals(parser.getAttributeValue("", "type"))){
				msg.mAttris.parserAttribute(parser);				
				boolean done = false;
				// Stops at the first msg end tag that this loop reads itself; tags consumed inside
				// a helper call are never seen here.
				while (!done) {
				    int eventType = parser.next();
				    if (eventType == XmlPullParser.START_TAG) {
				    	if(parser.getName().equals("msg")){
				    		msg.addUnreadMsg(parserMsg(parser));
				    	}
				    	else if(parser.getName().equals("grp")){
				    		msg.addUnreadMsg(parserGrpMsg(parser));
				    		
				    	}
				    	else if(parser.getName().equals("whitelist")){
				    		msg.addUnreadBuddyMsg(parserBuddyMsg(parser));
				    	}
				    	else if(parser.getName().equals("grp2")){
				    		Grp msg2 = parserGrp2(parser);	
				    		offlineMsg.mOfflineGrp2s.add(msg2);
				    	}
				    	else if(parser.getName().equals("biz")){
				    		msg.addUnreadBizMsg(parserBiz(parser));
				    		
				    	}
				    	else if(parser.getName().equals("trs")){
				    		Trs msg2 = parserTrs(parser);	
				    		offlineMsg.mOfflineTrs.add(msg2);
				    	}
				    	else if(parser.getName().equals("talks")){
				    		msg.addUnreadMsg(parserTalks(parser));
				    	}
				    	else if(parser.getName().equals("g")){
				    		/*离线同步消息被 <g>...</g> 或 <s>...</s> 包裹，例如
				    		 * <g><grp>...</grp></g>
							     <g><grp2>...</grp2></g>
							     <s><biz>...</biz></s>*/
				    		parserNewSyncMsg(parser,msg,offlineMsg,"g");
				    	}
				    	else if(parser.getName().equals("s")){
				    		parserNewSyncMsg(parser,msg,offlineMsg,"s");
				    	}
				    }
				    else if (eventType == XmlPullParser.END_TAG) {
				    	if (parser.getName().equals("msg")) {
				    		done = true;
				    	}
				    }
				}
		}else if("p2p:revoke-resp".equals(parser.getAttributeValue("", "type"))){
			msg.mAttris.parserAttribute(parser);
			MsgRevoke msgrevoke = new MsgRevoke(parser);
			msg.setMsgRevoke(msgrevoke);
		}else if("searchx-resp".equals(parser.getAttributeValue("", "type"))){
			msg.mAttris.parserAttribute(parser);				
			boolean done = false;
			while (!done) {
			    int eventType = parser.next();
			    if (eventType == XmlPullParser.START_TAG) {
			    	if("u".equals(parser.getName())){
			    		msg.addSearchUser(new SearchUser(parser));
			    	}
			    	else if("g".equals(parser.getName())){
			    		msg.addSearchGroup(new SearchGroup(parser));
			    		//下面是解析群成员
			    		AttributeHelper mAttris = new AttributeHelper();
			    		mAttris.parserAttribute(parser);
			    		String tag = mAttris.getAttributeValue("id");
			    		parserSearchMemeber(parser,msg,"g",tag);
			    	}
			    }
			    else if (eventType == XmlPullParser.END_TAG) {
			    	if (parser.getName().equals("msg")) {
			    		done = true;
			    	}
			    }
			}		
		}else if("replylist".equals(parser.getAttributeValue("", "type"))){
			msg.mAttris.parserAttribute(parser);				
			String rootid = msg.mAttris.getAttributeValue("rootid");
			boolean done = false;
			
			while (!done) {
			    int eventType = parser.next();
			    if (eventType == XmlPullParser.START_TAG) {//回复列表
			    	if("o".equals(parser.getName())){//原文消息
			    		parserBodyXml("o",parser,msg,rootid);
			    	}
			    	else if("r".equals(parser.getName())){//回复消息
			    		parserBodyXml("r",parser,msg,rootid);
			    	}
			    	
			    }
			    else if (eventType == XmlPullParser.END_TAG) {
			    	if (parser.getName().equals("msg")) {
			    		done = true;
			    	}
			    }
			}
			
			// Set only after the whole list has been read, so the flag marks a fully parsed reply
			// list.
			msg.setIsReplyList(true);
		}else {
			// The default branch handles an ordinary message: body, file list, auto-reply text,
			// rich text with ranges, a quoted reply, and any other text-only child.
			msg.mAttris.parserAttribute(parser);

	    	// Tracks one level of nested msg. For <msg><msg/></msg>, the inner start tag sets this
	    	// to false, the inner end tag sets it back to true, and the outer end tag ends the
	    	// loop.
	    	boolean biggerloop = true;

			boolean done = false;
			
			// Each range is parsed with ranges as its parent, and ranges with the richmsg root as
			// its parent, which builds one tree; the range call's result is not kept. Only the
			// richmsg root and the reply root are added to msg.
			PlainDomStruct plainDomRoot = null;
			PlainDomStruct plainDomReplyRoot = null;
			PlainDomStruct rangesDomRoot = null;
			while (!done) {
			    int eventType = parser.next();
			    if (eventType == XmlPullParser.START_TAG) {
			    	if(parser.getName().equals("body")){
			    		msg.setBody(ParseUtils.parseContent(parser));
			    	}else if(parser.getName().equals("msg")){
			    		biggerloop = false;
				    	Msg newMsg = new Msg();
				    	newMsg.mAttris.parserAttribute(parser);
				    	msg.addUnreadMsg(newMsg);
				    } else if(parser.getName().equals("filelist")){
						msg.addAllTrs(parseFileList(parser));
			    	} else if(parser.getName().equals("autoreply")){
				        // The auto-reply text attribute replaces any body read earlier, because
				        // setBody is called again.
				        msg.setBody(parser.getAttributeValue("", "text"));
			    	} else if(parser.getName().equals("richmsg")){
			    		plainDomRoot = parserPlainDom(null, parser);
			    	} else if(parser.getName().equals("ranges")){
			    		rangesDomRoot = parserPlainDom(plainDomRoot, parser);
			    	} else if(parser.getName().equals("range")){
			    		parserPlainDom(rangesDomRoot, parser);
			    	} else if(parser.getName().equals("reply")){
			    		plainDomReplyRoot = parserPlainDom(null, parser);
			    	}else{
			    		// Any other element becomes a flat name/text entry. nextText reads up to
			    		// that element's end tag and throws if the element has child elements.
			    		PlainDomStruct pds = new PlainDomStruct(parser.getName());
			    		pds.setTextValue(parser.nextText());
			    		msg.addSubElement(pds);
			    	}
			    }
			    else if (eventType == XmlPullParser.END_TAG) {
			    	if (parser.getName().equals("msg")) {
			    		if(biggerloop){
			    			done = true;
			    		}else{
			    			biggerloop = true;
			    		}

			    	}
			    }
			}
			// The roots are added after the loop, so msg receives each tree only once it is
			// complete.
			if(plainDomRoot != null)
				msg.addSubElement(plainDomRoot);
			if(plainDomReplyRoot != null)
				msg.addSubElement(plainDomReplyRoot);
		}
		
		return msg;
	
	}
	
	/**
	 * Reads only the attributes of the current element and does not advance the parser, so the
	 * caller's loop still sees any children.
	 */
	private Msg parserTalks(XmlPullParser parser) throws Exception 
	{
		parser.getAttributeValue("", "type");
		
		Msg msg = new Msg();
    	msg.mAttris.parserAttribute(parser);
		return msg;
	}
	
	/**
	 * The type and msgtype attributes are both dereferenced, so a biz element must carry both. For
	 * example, type b2p with msgtype text uses the first branch, while b2p with msgtype composite
	 * falls through to the composite branch.
	 */
	private Msg parserBiz(XmlPullParser parser) throws Exception {
		Msg msg = new Msg();
		msg.mAttris.parserAttribute(parser);
		
		
		String type = parser.getAttributeValue("", "type");
		String msgType = parser.getAttributeValue("", "msgtype");
		boolean done = false;
		EnhanceServiceNumber esn = null;
		Btns btn = null;
		while (!done) {
		    int eventType = parser.next();
		    if (eventType == XmlPullParser.START_TAG) {
		    	
		    	
		    	if(type.equals("b2p")&&!msgType.equals("composite")){
		    		// Here next() moves onto the element's text node, so getText returns that
		    		// text; a child tag in that spot would not be read as a value.
		    		if(parser.getName().equals("title")){
			        	parser.next();
			        	msg.mAttris.addAttribute("title", parser.getText());
	            	}else if(parser.getName().equals("description")){
	            		parser.next();
	            		msg.mAttris.addAttribute("description", parser.getText());
	            	}else if(parser.getName().equals("href")){
	            		parser.next();
						msg.mAttris.addAttribute("href", parser.getText());
	            	}else if(parser.getName().equals("thumb")){
	            		parser.next();
						msg.mAttris.addAttribute("thumb", parser.getText());
	            	}
		    		else if( parser.getName().equals("body")){
			    		parser.next();
			    		  msg.mAttris.addAttribute("body", parser.getText());
			    	}else if(parser.getName().equals("begin")){
			    		// Each begin, middle or finish element starts a new EnhanceServiceNumber,
			    		// replacing the previous one. The li, btns and btn elements after it
			    		// attach to whichever was created last.
			    		esn = new EnhanceServiceNumber(parser);
			    		esn.setProcess(61);
			    	}else if(parser.getName().equals("middle")){
			    		esn = new EnhanceServiceNumber(parser);
			    		esn.setProcess(62);
			    	}else if(parser.getName().equals("finish")){
			    		esn = new EnhanceServiceNumber(parser);
			    		esn.setProcess(63);
			    	}else if(parser.getName().equals("li")){
			    		// Relies on a begin, middle or finish element having appeared earlier
			    		// inside this biz.
			    		esn.formList.add(new Form(parser));
			    	}else if( parser.getName().equals("btns")){
			    		AttributeHelper mAttris = new AttributeHelper();
			    		mAttris.parserAttribute(parser);
			    		String direction = mAttris.getAttributeValue("direction");
			    		esn.setDirection(direction);
			    	}else if( parser.getName().equals("btn")){
			    		
			    		btn = new Btns(parser);
			    		esn.btnsList.add(btn);
			    		
					}else if( parser.getName().equals("ext")){
						
						// ext attaches to the most recently parsed btn.
						btn.setExt(parser.nextText());
				    }
		    	}
		    	else if(type.equals("p2b")){
		    		if(parser.getName().equals("title")){
			        	parser.next();
			        	msg.mAttris.addAttribute("title", parser.getText());
	            	}else if(parser.getName().equals("description")){
	            		parser.next();
	            		msg.mAttris.addAttribute("description", parser.getText());
	            	}else if(parser.getName().equals("href")){
	            		parser.next();
						msg.mAttris.addAttribute("href", parser.getText());
	            	}else if(parser.getName().equals("thumb")){
	            			// Advances three events rather than one, so the stored thumb value is
	            			// the text found at the third event after the thumb start tag.
	            			parser.next();
	            			parser.next();
	            			parser.next();
	            			msg.mAttris.addAttribute("thumb", parser.getText());
	            	}else if(parser.getName().equals("body")){
			        	parser.next();
			        	msg.mAttris.addAttribute("body", parser.getText());
	            	}
		    		else if( parser.getName().equals("event")){
			    		
			    		  // Copies the event element's type attribute under the key fromPC.
			    		  msg.mAttris.addAttribute("fromPC", parser.getAttributeValue("", "type"));
			    	}
		    	}else if(type.equals("composite") || msgType.equals("composite")){
		    		// Each head or item becomes a CompositeMsgItem, appended in document order;
		    		// other tags inside a composite biz are ignored.
		    		if(parser.getName().equals("head") || parser.getName().equals("item"))
		    			msg.compositeMsgItem.getCompositeMsgItems().add(new CompositeMsgItem(
		    					parser.getName(), parser.getAttributeValue("", "title"), parser.getAttributeValue("", "imageurl"),
		    					parser.getAttributeValue("", "url"), parser.getAttributeValue("", "android"),
		    					parser.getAttributeValue("", "body"), parser.getAttributeValue("", "ios")));
		    	}else if( type.equals("updateappinfo")){
		    		
		    		  msg.mAttris.addAttribute("fromPC", parser.getAttributeValue("", "type"));
		    	}
		    }
		    else if (eventType == XmlPullParser.END_TAG) {
		    	if (parser.getName().equals("biz")) {
		    		
		    		// An enhanced-service record is attached only if a begin, middle or finish
		    		// element was seen before the closing biz.
		    		if(esn != null) msg.setEsn(esn);
		    		done = true;
		    	}
		    }
		}
		
		return msg;
		
	}
	
	/**
	 * Reads until the end tag named mType. Every u seen before it becomes a User carrying the
	 * group id as its tag, including a u nested deeper inside the group.
	 */
	private void parserSearchMemeber(XmlPullParser parser,Msg msg,String mType,String tag) throws Exception {
		boolean isDone = false;
		while (!isDone) {
		    int type = parser.next();
		    if (type == XmlPullParser.START_TAG) {
		    	if("u".equals(parser.getName())){//群成员
		    		AttributeHelper mAttris = new AttributeHelper();
		    		mAttris.parserAttribute(parser);
		    		String id = mAttris.getAttributeValue("id");
		    		String name = mAttris.getAttributeValue("name");
		    		User user = new User(id, name);
		    		user.setTag(tag);
		    		msg.addGroupMember(user);
		    	}

		    }else if (type == XmlPullParser.END_TAG) {
		    	if (parser.getName().equals(mType)) {//结束标签
		    		isDone = true;
		    	}
		    }
		}

	}
	
	/**
	 * Attribute-only read like parserTalks; the parser stays on the trs start tag.
	 */
	private Trs parserTrs(XmlPullParser parser) throws Exception {
		Trs trs = new Trs();
		trs.mAttris.parserAttribute(parser);
		
		return trs;
		}
	
	/**
	 * Reads up to the closing grp2. Each v element adds a Group, each p adds a GroupMember, body
	 * sets the text, and any other text-only child becomes a flat sub-element.
	 */
	private Grp parserGrp2(XmlPullParser parser) throws Exception {
		Grp grp = new Grp();
    	grp.mAttris.parserAttribute(parser);
    	
		boolean done = false;
		while (!done) {
		    int eventType = parser.next();
		    if (eventType == XmlPullParser.START_TAG) {
		    	String elementName = parser.getName(); 
		    	if(elementName.equals("v")){//所属群
		    		Group g = new Group(new AttributeHelper(parser));
		    		grp.addGroup(g);
		    	}else if(elementName.equals("p")){//群成员
		    		GroupMember m = new GroupMember(parser);
		    		grp.addGroupMember(m);
		    	}else if(elementName.equals("body")){
			    	grp.setBody(ParseUtils.parseContent(parser));
		    	}else {
		    		PlainDomStruct pds = new PlainDomStruct(parser.getName());
		    		pds.setTextValue(parser.nextText());
		    		grp.addSubElement(pds);
		    	}
		    }
		    else if (eventType == XmlPullParser.END_TAG) {
		    	if (parser.getName().equals("grp2")) {
		    		done = true;
		    	}
		    }
		}
		
    	return grp;
	}
	
	/**
	 * Uses the same dispatch as the offline loop, plus va handled like talks, and ends at the
	 * closing tag of the wrapper. For example, <g><grp2>…</grp2></g> adds one Grp to offlineMsg
	 * and returns after the closing g.
	 */
	private void parserNewSyncMsg(XmlPullParser parser,Msg msg,OfflineMsg offlineMsg,String mType) throws Exception {
		boolean isDone = false;
		while (!isDone) {
		    int type = parser.next();
		    if (type == XmlPullParser.START_TAG) {
		    	if(parser.getName().equals("msg")){//单聊消息
		    		msg.addUnreadMsg(parserMsg(parser));
		    	}
		    	else if(parser.getName().equals("grp")){//广群消息
		    		msg.addUnreadMsg(parserGrpMsg(parser));
		    	}
		    	else if(parser.getName().equals("whitelist")){
		    		msg.addUnreadBuddyMsg(parserBuddyMsg(parser));
		    	}
		    	else if(parser.getName().equals("grp2")){//独立群组消息
		    		Grp msg2 = parserGrp2(parser);	
		    		offlineMsg.mOfflineGrp2s.add(msg2);
		    	}
		    	else if(parser.getName().equals("biz")){//独立订阅号消息
		    		msg.addUnreadBizMsg(parserBiz(parser));
		    	}
		    	else if(parser.getName().equals("trs")){//文件传输
		    		Trs msg2 = parserTrs(parser);	
		    		offlineMsg.mOfflineTrs.add(msg2);
		    	}
		    	else if(parser.getName().equals("talks")){//同步广群
		    		msg.addUnreadMsg(parserTalks(parser));
		    	}
		    	else if(parser.getName().equals("va")){
		    		msg.addUnreadMsg(parserTalks(parser));
		    	}
		    }

		    else if (type == XmlPullParser.END_TAG) {
		    	if (parser.getName().equals(mType)) {//结束标签
		    		isDone = true;
		    	}
		    	
		    }
		}
	}
	
	/**
	 * Parses one o or r section: the inner msg start tag supplies the sender, id and time of the
	 * quoted message, and richmsg, ranges and reply build the content trees. Reply models are
	 * collected into msg as the section is read.
	 */
	private void parserBodyXml(String endType,XmlPullParser parser,Msg msg,String rootid) throws Exception {
		boolean done = false;
		PlainDomStruct plainDomRoot = null;
		PlainDomStruct plainDomReplyRoot = null;
		PlainDomStruct rangesDomRoot = null;
		// These start as empty strings, so a section with no inner msg passes empty values to
		// getReplyMsgModel.
		String oriName = "";
		String oriId="";
		String oriTime = "";
		String id = "";
		while (!done) {
		    int eventType = parser.next();
		    if (eventType == XmlPullParser.START_TAG) {
		    	if(parser.getName().equals("msg")){
		    		AttributeHelper mAttris = new AttributeHelper();
					mAttris.parserAttribute(parser);
					oriName = mAttris.getAttributeValue("fromname");
					oriId = mAttris.getAttributeValue("from");
					oriTime = mAttris.getAttributeValue("datetime");
					id = mAttris.getAttributeValue("id");
		    	} else if(parser.getName().equals("richmsg")){
		    		plainDomRoot = parserPlainDom(null, parser);
		    	} else if(parser.getName().equals("ranges")){
		    		rangesDomRoot = parserPlainDom(plainDomRoot, parser);
		    	} else if(parser.getName().equals("range")){
		    		// plainDomRoot carries over between successive ranges in one section, so each
		    		// model built here sees the richmsg tree accumulated so far.
		    		parserPlainDom(rangesDomRoot, parser);
		    		//封装Model
		    		if("o".equals(endType)){//区分原文跟引用中的引用消息
		    			if(plainDomRoot != null)
		    			msg.addSubElement(plainDomRoot);//这两个在获取Model之前要加进去如不是回复RelpyModel取不到数据
		    			if(plainDomReplyRoot != null)
						msg.addSubElement(plainDomReplyRoot);
		    			// When getReplyMsgModel returns null, nothing is recorded for that range.
		    			ReplyModel model = msg.getReplyMsgModel(id, rootid, oriId, oriName, oriTime,endType);
			    		if(model != null){
			    			msg.addReplyMsg(model);
			    		}
			    		if(plainDomRoot != null)
			    			msg.removeSubElement(plainDomRoot);//这两个在获取Model之后把数据删掉，当做新的消息解析
		    			if(plainDomReplyRoot != null)
		    				msg.removeSubElement(plainDomReplyRoot);
		    		}
		    	} else if(parser.getName().equals("reply")){
		    		// A reply element triggers a model build in both o and r sections, whereas
		    		// range does so only in o sections.
		    		plainDomReplyRoot = parserPlainDom(null, parser);
		    		
		    			if(plainDomRoot != null)//这两个在获取Model之前要加进去如不是回复RelpyModel取不到数据
			    		msg.addSubElement(plainDomRoot);
		    			if(plainDomReplyRoot != null)
			    		msg.addSubElement(plainDomReplyRoot);
		    			ReplyModel model = msg.getReplyMsgModel(id, rootid, oriId, oriName, oriTime,endType);
			    		if(model != null){//如果是原文引用多个消息plainDomRoot接着上一次的所以只要是reply引用存在的是最终的消息如果是原文但没有引用消息走上面<range>处理
			    			msg.addReplyMsg(model);
			    		}
			    		if(plainDomRoot != null)//这两个在获取Model之后把数据删掉，当做新的消息解析
			    			msg.removeSubElement(plainDomRoot);
		    			if(plainDomReplyRoot != null)
		    				msg.removeSubElement(plainDomReplyRoot);
		    	}
		    	
		    }
		    else if (eventType == XmlPullParser.END_TAG) {
		    	// Stops at the closing o or r, leaving the parser for the reply-list loop to
		    	// continue.
		    	if (parser.getName().equals(endType)) {//结束标签
		    		done = true;
		    	}
		    }
		}
	}
}
