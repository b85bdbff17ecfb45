/*
 * Builds a fixed, ordered table from QQ face tags to drawable resources. The constructor fills a
 * LinkedHashMap once, and getFaceMap hands out that same map. Because a LinkedHashMap iterates in
 * put order, the n-th put is face index n, so page p and position i select the face at index p *
 * 20 + i. There are 143 faces in total: seven full pages of 20 and a last page of 3. Tags are
 * matched as exact, case-sensitive strings, brackets included.
 */
package com.brilarix.entity;

import com.brilarix.R;

import java.util.LinkedHashMap;

/**
 * Maps the bracketed QQ face tags to their drawables f000..f142. The face panels show 20 a page,
 * and a face's place in put order (page * 20 + position) is its index into both the keys and the
 * values, so the order below must not change. Every tag is at most 7 characters with its
 * brackets, which the tag parsers in the text views rely on.
 */
public class FaceQQ {

    /**
     * Insertion order is the face order; a repeated key would keep its first slot and overwrite
     * the value, so the count would drop and every later index would shift by one.
     */
    private LinkedHashMap<String, Integer> mFaceMap = new LinkedHashMap<String, Integer>();

	/**
	 * Returns the field itself, not a copy, so a caller that changes it changes every later lookup
	 * and index.
	 */
	public LinkedHashMap<String, Integer> getFaceMap() {
		return mFaceMap;
	}

    /**
     * Runs every put on each construction, so each FaceQQ has its own map of 143 entries.
     */
    public FaceQQ() {
		// page 1
		mFaceMap.put("[微笑]", R.drawable.f000);
		// Index 1: page 0, position 1.
		mFaceMap.put("[撇嘴]", R.drawable.f001);
		mFaceMap.put("[色]", R.drawable.f002);
		mFaceMap.put("[发呆]", R.drawable.f003);
		mFaceMap.put("[得意]", R.drawable.f004);
		mFaceMap.put("[流泪]", R.drawable.f005);
		mFaceMap.put("[害羞]", R.drawable.f006);
		mFaceMap.put("[闭嘴]", R.drawable.f007);
		mFaceMap.put("[睡]", R.drawable.f008);
		mFaceMap.put("[大哭]", R.drawable.f009);
		mFaceMap.put("[尴尬]", R.drawable.f010);
		mFaceMap.put("[发怒]", R.drawable.f011);
		mFaceMap.put("[调皮]", R.drawable.f012);
		mFaceMap.put("[呲牙]", R.drawable.f013);
		mFaceMap.put("[惊讶]", R.drawable.f014);
		mFaceMap.put("[难过]", R.drawable.f015);
		mFaceMap.put("[酷]", R.drawable.f016);
		mFaceMap.put("[冷汗]", R.drawable.f017);
		mFaceMap.put("[抓狂]", R.drawable.f018);
		mFaceMap.put("[吐]", R.drawable.f019);

		// page 2
		mFaceMap.put("[偷笑]", R.drawable.f020);
		// Index 21 = 1 * 20 + 1, the second face of the second page.
		mFaceMap.put("[可爱]", R.drawable.f021);
		mFaceMap.put("[白眼]", R.drawable.f022);
		mFaceMap.put("[傲慢]", R.drawable.f023);
		mFaceMap.put("[饥饿]", R.drawable.f024);
		mFaceMap.put("[困]", R.drawable.f025);
		mFaceMap.put("[惊恐]", R.drawable.f026);
		mFaceMap.put("[流汗]", R.drawable.f027);
		mFaceMap.put("[憨笑]", R.drawable.f028);
		mFaceMap.put("[大兵]", R.drawable.f029);
		mFaceMap.put("[奋斗]", R.drawable.f030);
		mFaceMap.put("[咒骂]", R.drawable.f031);
		mFaceMap.put("[疑问]", R.drawable.f032);
		mFaceMap.put("[嘘]", R.drawable.f033);
		mFaceMap.put("[晕]", R.drawable.f034);
		mFaceMap.put("[折磨]", R.drawable.f035);
		mFaceMap.put("[衰]", R.drawable.f036);
		mFaceMap.put("[骷髅]", R.drawable.f037);
		mFaceMap.put("[敲打]", R.drawable.f038);
		mFaceMap.put("[再见]", R.drawable.f039);

		// page 3
		mFaceMap.put("[擦汗]", R.drawable.f040);
		mFaceMap.put("[抠鼻]", R.drawable.f041);
		mFaceMap.put("[鼓掌]", R.drawable.f042);
		// One of the longest tags, 5 characters with its brackets, within the 7-character limit.
		mFaceMap.put("[糗大了]", R.drawable.f043);
		mFaceMap.put("[坏笑]", R.drawable.f044);
		mFaceMap.put("[左哼哼]", R.drawable.f045);
		mFaceMap.put("[右哼哼]", R.drawable.f046);
		mFaceMap.put("[哈欠]", R.drawable.f047);
		mFaceMap.put("[鄙视]", R.drawable.f048);
		mFaceMap.put("[委屈]", R.drawable.f049);
		mFaceMap.put("[快哭了]", R.drawable.f050);
		mFaceMap.put("[阴险]", R.drawable.f051);
		mFaceMap.put("[亲亲]", R.drawable.f052);
		mFaceMap.put("[吓]", R.drawable.f053);
		mFaceMap.put("[可怜]", R.drawable.f054);
		mFaceMap.put("[菜刀]", R.drawable.f055);
		mFaceMap.put("[西瓜]", R.drawable.f056);
		mFaceMap.put("[啤酒]", R.drawable.f057);
		mFaceMap.put("[篮球]", R.drawable.f058);
		mFaceMap.put("[乒乓]", R.drawable.f059);

		// page 4
		mFaceMap.put("[咖啡]", R.drawable.f060);
		mFaceMap.put("[饭]", R.drawable.f061);
		mFaceMap.put("[猪头]", R.drawable.f062);
		mFaceMap.put("[玫瑰]", R.drawable.f063);
		mFaceMap.put("[凋谢]", R.drawable.f064);
		mFaceMap.put("[示爱]", R.drawable.f065);
		mFaceMap.put("[爱心]", R.drawable.f066);
		mFaceMap.put("[心碎]", R.drawable.f067);
		mFaceMap.put("[蛋糕]", R.drawable.f068);
		mFaceMap.put("[闪电]", R.drawable.f069);
		mFaceMap.put("[炸弹]", R.drawable.f070);
		mFaceMap.put("[刀]", R.drawable.f071);
		mFaceMap.put("[足球]", R.drawable.f072);
		mFaceMap.put("[瓢虫]", R.drawable.f073);
		mFaceMap.put("[便便]", R.drawable.f074);
		mFaceMap.put("[月亮]", R.drawable.f075);
		mFaceMap.put("[太阳]", R.drawable.f076);
		mFaceMap.put("[礼物]", R.drawable.f077);
		mFaceMap.put("[拥抱]", R.drawable.f078);
		// Index 79, the last slot of the fourth page; the next put starts page index 4 at 80.
		mFaceMap.put("[强]", R.drawable.f079);

		// page 5
		mFaceMap.put("[弱]", R.drawable.f080);
		mFaceMap.put("[握手]", R.drawable.f081);
		mFaceMap.put("[胜利]", R.drawable.f082);
		mFaceMap.put("[抱拳]", R.drawable.f083);
		mFaceMap.put("[勾引]", R.drawable.f084);
		mFaceMap.put("[拳头]", R.drawable.f085);
		mFaceMap.put("[差劲]", R.drawable.f086);
		mFaceMap.put("[爱你]", R.drawable.f087);
		// The ASCII tags match only in this case; "[no]" would not be found.
		mFaceMap.put("[NO]", R.drawable.f088);
		mFaceMap.put("[OK]", R.drawable.f089);
		mFaceMap.put("[爱情]", R.drawable.f090);
		mFaceMap.put("[飞吻]", R.drawable.f091);
		mFaceMap.put("[跳跳]", R.drawable.f092);
		mFaceMap.put("[发抖]", R.drawable.f093);
		mFaceMap.put("[怄火]", R.drawable.f094);
		mFaceMap.put("[转圈]", R.drawable.f095);
		mFaceMap.put("[磕头]", R.drawable.f096);
		mFaceMap.put("[回头]", R.drawable.f097);
		mFaceMap.put("[跳绳]", R.drawable.f098);
		mFaceMap.put("[挥手]", R.drawable.f099);

		// page 6
		mFaceMap.put("[激动]", R.drawable.f100);
		mFaceMap.put("[街舞]", R.drawable.f101);
		mFaceMap.put("[献吻]", R.drawable.f102);
		mFaceMap.put("[左太极]", R.drawable.f103);
		mFaceMap.put("[右太极]", R.drawable.f104);
		mFaceMap.put("[双喜]", R.drawable.f105);
		mFaceMap.put("[鞭炮]", R.drawable.f106);
		mFaceMap.put("[灯笼]", R.drawable.f107);
		mFaceMap.put("[发财]", R.drawable.f108);
		// Mixes an ASCII letter with Chinese text; the whole string, brackets included, is the
		// key.
		mFaceMap.put("[K歌]", R.drawable.f109);
		mFaceMap.put("[购物]", R.drawable.f110);
		mFaceMap.put("[邮件]", R.drawable.f111);
		mFaceMap.put("[帅]", R.drawable.f112);
		mFaceMap.put("[喝彩]", R.drawable.f113);
		mFaceMap.put("[祈祷]", R.drawable.f114);
		mFaceMap.put("[爆筋]", R.drawable.f115);
		mFaceMap.put("[棒棒糖]", R.drawable.f116);
		mFaceMap.put("[喝奶]", R.drawable.f117);
		mFaceMap.put("[下面]", R.drawable.f118);
		mFaceMap.put("[香蕉]", R.drawable.f119);

		// page 7
		mFaceMap.put("[飞机]", R.drawable.f120);
		mFaceMap.put("[开车]", R.drawable.f121);
		mFaceMap.put("[左车头]", R.drawable.f122);
		mFaceMap.put("[车厢]", R.drawable.f123);
		mFaceMap.put("[右车头]", R.drawable.f124);
		mFaceMap.put("[多云]", R.drawable.f125);
		mFaceMap.put("[下雨]", R.drawable.f126);
		mFaceMap.put("[钞票]", R.drawable.f127);
		mFaceMap.put("[熊猫]", R.drawable.f128);
		mFaceMap.put("[灯泡]", R.drawable.f129);
		mFaceMap.put("[风车]", R.drawable.f130);
		mFaceMap.put("[闹钟]", R.drawable.f131);
		mFaceMap.put("[打伞]", R.drawable.f132);
		mFaceMap.put("[彩球]", R.drawable.f133);
		mFaceMap.put("[钻戒]", R.drawable.f134);
		mFaceMap.put("[沙发]", R.drawable.f135);
		mFaceMap.put("[纸巾]", R.drawable.f136);
		mFaceMap.put("[药]", R.drawable.f137);
		mFaceMap.put("[手枪]", R.drawable.f138);
		// Index 139 ends the seventh full page, so 140 faces fill seven pages exactly.
		mFaceMap.put("[青蛙]", R.drawable.f139);

		// page 8
		mFaceMap.put("[卖萌]", R.drawable.f140);
		mFaceMap.put("[无奈]", R.drawable.f141);
		// Index 142, the last face, leaving the eighth page with only 3 of its 20 slots used.
		mFaceMap.put("[泪奔]", R.drawable.f142);
    }
}
