/*
 * Stand-in for the FTP server at ftp.example that FtpClientMain logs in to. It hands the FTP work
 * to MockFtpServer's FakeFtpServer, which serves an in-memory file system on port 21 until the
 * process is stopped.
 */
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpServerStub {

    public static void main(String[] args) {
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new FileEntry("/share/tmp/demo/readme.txt", "Demo directory of the FTP stand-in\n"));
        fileSystem.add(new FileEntry("/share/tmp/demo/data.csv", "id,name\n1,demo\n"));
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(21);
        server.addUserAccount(new UserAccount("domain\\ftpuser", "<password>", "/"));
        server.setFileSystem(fileSystem);
        server.start();
        System.out.println("FTP stand-in for ftp.example listening on port 21");
    }
}
