package app.game;

/**
 * Non-localized constants (the full game's market id, licence texts and buttons),
 * stored lightly encoded (each char XOR 1) and decoded on request.
 */
public class StringTable {

	private static final String[] encoded = {
		"",
		"rlqyf/dfff{",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"Uihr!bnqx!ng!DFFF[!hr!onu!mhbdorde/!Qmd`rd!fdu!uid!f`ld!gsnl!L`sjdu/",
		"L`sjdu",
		"",
		"Uid!mhbdobd!ng!uihr!bnqx!bntme!onu!cd!bidbjde/!Xnt!l`x!bnouhotd!gns!onv/",
		"Dyhu",
		"Bnouhotd",
		"Uid!mhbdobd!ng!uihr!bnqx!hr!onu!w`mhe/!Qmd`rd!fdu!uid!f`ld!gsnl!L`sjdu/",
		"Uid!mhbdobd!ng!uihr!bnqx!bntme!onu!cd!wdshghde/",
	};

	public static String decodeString(int id) {
		char[] c = encoded[id].toCharArray();
		for (int i = 0; i < c.length; i++) {
			c[i] ^= 1;
		}
		return new String(c);
	}
}
