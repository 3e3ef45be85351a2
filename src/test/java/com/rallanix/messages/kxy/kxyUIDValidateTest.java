package com.rallanix.messages.kxy;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** kxyUIDValidate exits the process when the library is missing, so it runs in a child process. */
public class kxyUIDValidateTest
{
	@Test
	public void validatesThroughLibrary() throws Exception
	{
		kxyJavaChild run = new kxyJavaChild(new File("."), "com.rallanix.messages.kxy.kxyUIDValidate", "alice", "secret");
		assertTrue(run.m_out, run.m_out.contains("Java validated"));
	}

	@Test
	public void failsWithReasonOnEmptyPassword() throws Exception
	{
		kxyJavaChild run = new kxyJavaChild(new File("."), "com.rallanix.messages.kxy.kxyUIDValidate", "alice", "");
		assertTrue(run.m_out, run.m_out.contains("Java failed:The password is empty."));
	}
}
