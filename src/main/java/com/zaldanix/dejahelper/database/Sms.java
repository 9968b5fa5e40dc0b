package com.zaldanix.dejahelper.database;

/**
 * Columns of the Sms table, in the order Database.onCreate creates them. They are also the
 * projection queried from the SMS provider, so every name here must exist there as well.
 */
public class Sms
{
	public static final String[] ALL_FIELDS = new String[] {
		"_id",
		"type",
		"thread_id",
		"address",
		"date",
		"date_sent",
		"read",
		"seen",
		"status",
		"subject",
		"body",
		"person",
		"protocol",
		"reply_path_present",
		"service_center",
		"locked",
		"error_code"
	};
}
