/*
 * A MemberListFragment that adds nothing; every behaviour comes from its parent.
 */
package com.branerix.ion.mobile.alarms.members

class GroupListFragment : MemberListFragment()
