package com.zaldanix.dejahelper.database;

/**
 * Columns of the Mms table, in the order Database.onCreate creates them. They are also the
 * projection queried from the MMS provider, so every name here must exist there as well.
 */
public class Mms
{
	public static final String[] ALL_FIELDS = new String[] {
		"_id",
		"ct_cls",
		"ct_l",
		"ct_t",
		"creator",
		"date",
		"date_sent",
		"d_rpt",
		"d_tm",
		"exp",
		"locked",
		"msg_box",
		"m_cls",
		"m_id",
		"m_size",
		"m_type",
		"v",
		"pri",
		"read",
		"rr",
		"read_status",
		"rpt_a",
		"resp_st",
		"resp_txt",
		"retr_st",
		"retr_txt",
		"retr_txt_cs",
		"seen",
		"st",
		"sub",
		"sub_cs",
		"text_only",
		"thread_id",
		"tr_id"
	};
}
