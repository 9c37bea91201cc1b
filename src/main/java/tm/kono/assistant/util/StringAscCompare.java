/*
 * Sorts WhatWhoEntry items by invitee display name without regard to case, and uses the first and
 * last name joined by a space when the full name is empty.
 */
package tm.kono.assistant.util;

import java.util.Comparator;

import tm.kono.assistant.model.entry.WhatWhoEntry;

public class StringAscCompare implements Comparator<WhatWhoEntry>
{
	public int compare(WhatWhoEntry data0, WhatWhoEntry data1)
	{
		String data0Text;
		// An entry with an empty name, first name Ann and last name Lee compares as "Ann Lee".
		if (data0.getInviteeName().length() > 0)
			data0Text = data0.getInviteeName();
		else
			data0Text = data0.getInviteeFirstName() + " " + data0.getInviteeLastName();

		String data1Text;
		if (data1.getInviteeName().length() > 0)
			data1Text = data1.getInviteeName();
		else
			data1Text = data1.getInviteeFirstName() + " " + data1.getInviteeLastName();

		return data0Text.compareToIgnoreCase(data1Text);
	}
}
