package com.branerix.ion.mobile.alarms.members

/**
 * A MemberListFragment that adds nothing; every behaviour comes from its parent.
 */
class UserListFragment : MemberListFragment()
