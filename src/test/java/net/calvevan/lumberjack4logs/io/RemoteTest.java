/*
 * Runs an in-process SFTP server from Apache SSHD, rooted at a local sftp folder, with an RSA key
 * pair made by JSch as its authorized key. The first test checks that a remote location added
 * through RemoteHelper is stored in the config. It also checks that a log on that server loads,
 * and that a line appended later arrives when the read is triggered again. The second test checks
 * that connecting to a port with no listener fails within ten seconds with an SSH session error.
 */
package net.calvevan.lumberjack4logs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;

import net.calvevan.lumberjack4logs.GuiTestSupport;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

public class RemoteTest {

	@Test
	public void aRemoteLogLoadsAndIsFollowedOverSftpWithAPrivateKey() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		File home = new File("sftp").getAbsoluteFile();
		new File(home, "logs").mkdirs();
		// The private key goes to id_test and the public key, with comment test, to id_test.pub,
		// which the server then reads as its authorized keys file.
		KeyPair keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		keyPair.writePrivateKey("id_test");
		keyPair.writePublicKey("id_test.pub", "test");
		File log = GuiTestSupport.write("sftp/logs/remote.log",
				"2024-01-02 10:00:00,000 INFO  [main] com.acme.Remote - over sftp");

		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the server pick a free port, which server.getPort() gives once it has
		// started.
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File("hostkey.ser").toPath()));
		server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File("id_test.pub").toPath()));
		// The sftp folder becomes the server's root, so logs/remote.log under the location's root
		// URI names the file written above.
		server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		try {
			// Host key checking is turned off because the server's generated host key is not known
			// to the client.
			ConfigHelper.updateStrictHostKeyChecking(false);
			RemoteLocation location = new RemoteLocation("sftp", "127.0.0.1", server.getPort(), "tester",
					new File("id_test").getAbsolutePath());
			RemoteHelper.addRemoteLocation(location);
			// The new location must be the first stored one, which holds because the config files
			// were deleted at the start of the test.
			assertEquals(location.getRootUriString(), ConfigHelper.getRemoteLocations().get(0).getRootUriString());

			URI uri = URI.create(location.getRootUriString() + "logs/remote.log");
			assertEquals("remote.log", RemoteHelper.getFile(uri).getName());
			LogFileReader.getInstance().triggerTask(new URI[] { uri }, null, null);
			GuiTestSupport.waitForEntries(1);

			FileWriter out = new FileWriter(log, true);
			out.write("2024-01-02 10:00:01,000 WARN  [main] com.acme.Remote - appended\n");
			out.close();
			// triggerTask without URIs must pick up the line appended to the remote file, bringing
			// the store to two entries.
			LogFileReader.getInstance().triggerTask(null, null, null);
			GuiTestSupport.waitForEntries(2);
			assertEquals("com.acme.Remote", LoggingStore.getInstance().getLoggers().get(0));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aClosedPortFailsAtOnce() throws Exception {
		// The probe frees a port with no listener, so the SSH connection is refused.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		RemoteLocation location = new RemoteLocation("sftp", "127.0.0.1", port, "tester", null);
		RemoteHelper.addRemoteLocation(location);
		long start = System.currentTimeMillis();
		try {
			RemoteHelper.getFileLength(URI.create(location.getRootUriString() + "x.log"));
			fail();
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage().contains("Cannot connect SSH session"));
		}
		// The ten-second bound requires the refused connection to fail at once instead of waiting
		// out a long timeout.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
