/*
 * Wraps one JSch SSH session and its SFTP channel, both held in fields: connect() sets them, every
 * remote method works through the shared channel, and disconnect() closes both. Uploads go through
 * createDir, which moves the channel's current remote directory so that put with a bare name lands
 * there; downloads and deletes also cd first, so later relative names depend on that shared state.
 * batchDownLoadFile connects by itself, while uploadFile and compareFileName expect connect() to
 * have succeeded, and both batch methods disconnect when they finish. Dotted file names are split
 * and zero-padded to compare version numbers.
 */
package com.ralrirex.utils;

import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.ralrirex.app.car.BleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class SFTPUtils {
    private String TAG = "SFTPUtils";
    private String host;    //主机
    private int port = 22;  //默认端口
    private String username;
    private String password;
    private ChannelSftp sftp = null;
    private Session sshSession = null;
    /**
     * Path of the local known-hosts file; connect() creates it if absent and JSch records accepted
     * server keys there.
     */
    private String knownHosts;  //记下服务器主机密钥的文件

    public SFTPUtils(String host, String username, String password, int port, String knownHosts) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.port = port;
        this.knownHosts = knownHosts;
    }

    public ChannelSftp connect() {
        JSch jsch = new JSch();
        try {
            // Creates an empty file only when none exists, so the path is present before JSch is
            // pointed at it.
            new File(knownHosts).createNewFile();
            jsch.setKnownHosts(knownHosts);
            sshSession = jsch.getSession(username, host, port);

            sshSession.setPassword(password);

            Properties sshConfig = new Properties();
            // The server's key is kept on the first connection; later ones refuse any other key.
            HostKey[] known = jsch.getHostKeyRepository().getHostKey(port == 22 ? host : "[" + host + "]:" + port, null);
            // The lookup name matches how known-hosts entries are written: the bare host for port
            // 22, "[host]:port" otherwise, so a key stored for port 2222 is found under
            // "[host]:2222".
            sshConfig.put("StrictHostKeyChecking", known == null || known.length == 0 ? "no" : "yes");

            sshSession.setConfig(sshConfig);

            sshSession.connect();
            Channel channel = sshSession.openChannel("sftp");
            // A null channel leaves sftp null, so callers see the same null result as a failed
            // connection.
            if (channel != null) {
                channel.connect();
            } else {
                Log.e(TAG, "channel connecting failed.");
            }

            sftp = (ChannelSftp) channel;
        } catch (JSchException | IOException e) {
            Log.e("JSchException", e.toString());
            disconnect();
            sftp = null;
        }
        return sftp;
    }

    /**
     * Disconnect with server
     */
    public void disconnect() {
        if (sftp != null) {
            if (sftp.isConnected()) {
                sftp.disconnect();
                Log.d(TAG, "sftp is closed already");
            }
        }
        if (sshSession != null) {
            if (sshSession.isConnected()) {
                sshSession.disconnect();
                Log.d(TAG, "sshSession is closed already");
            }
        }
    }

    /**
     * SFTP上传文件到服务器
     *
     * @param remoteDir  存放服务器上的路径
     * @param remoteName 服务器上的名称(含文件名)
     * @param localDir   本地存放的路径
     * @param fileName   本地上传的文件名(含文件名)
     */
    public boolean uploadFile(String remoteDir, String remoteName,
                              String localDir, String fileName) {

        // Returns false if the remote directory can't be made, the local file is missing or the
        // transfer fails; the input stream is closed in every case.
        boolean flag = false;
        FileInputStream fileInputStream = null;

        try {
            if (!createDir(remoteDir)) return flag;

            System.out.println(remoteDir);

            // localDir is concatenated directly, so it must end with a path separator.
            File localFile = new File(localDir + fileName);
            fileInputStream = new FileInputStream(localFile);
            System.out.println(fileInputStream);

            // remoteName is relative to the directory createDir just moved into.
            sftp.put(fileInputStream, remoteName);
            System.out.println(sftp);

            flag = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SftpException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }

    /**
     * SFTP分批上传本地目录中的文件到服务器
     *
     * @param remoteDir  存放到服务器上的路径
     * @param localDir   本地目录(以路径符号结束)
     * @param isDelAfter 是否在上传后将原文件删除，true 删除，false 不删除
     */
    @SuppressWarnings("rawtypes")
    public boolean bacthUploadFile(String remoteDir, String localDir, boolean isDelAfter) {

        // Does not connect by itself, yet always disconnects in the finally block, so a new
        // connect() is needed before any further remote call.
        try {

            File file = new File(localDir);
            // listFiles returns null when localDir is not a readable directory; the loop then
            // throws, which the catch turns into a false result.
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) { //判断是文件还是文件夹
                    // Any name containing "bak" anywhere is skipped, not only a suffix.
                    if (files[i].getName().indexOf("bak") == -1) {//去掉影子文件
                        synchronized (remoteDir) {
                            if (uploadFile(remoteDir, files[i].getName(), localDir, files[i].getName())) {
                                // The local copy is deleted only after uploadFile reports success.
                                if (isDelAfter)
                                    deleteFile(localDir + files[i].getName());
                            }
                        }
                    }

                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }

        return false;
    }

    /**
     * SFTP批量下载服务器文件至指定目录
     *
     * @param remoteDir         远程服务器连接目录
     * @param localDir          本地存放目录
     * @param prefix            前缀名
     * @param isDelAfterUploads 为true则下载后删除服务器路径文件，false则不删除
     */
    @SuppressWarnings({"rawtypes", "null"})
    public boolean batchDownLoadFile(String remoteDir, String localDir, String prefix, boolean isDelAfterUploads) {
        // Returns false only when connecting or listing fails; failures of single downloads or
        // deletes are swallowed, so the result can be true with files missing.
        try {
            if (connect() == null) return false;

            Vector fileVector = listFiles(remoteDir);

            String fileName = "";
            if (fileVector.size() > 0) {
                for (ChannelSftp.LsEntry file : (Vector<ChannelSftp.LsEntry>) fileVector) {

                    fileName = file.getFilename();
                    // Directory entries, including the "." and ".." entries that ls lists, are
                    // never downloaded.
                    if (!file.getAttrs().isDir()) {
                        // 指定了前缀时按前缀过滤再下载
                        if (prefix != null && !"".equals(prefix.trim())) {
                            if (fileName.startsWith(prefix)) { // 找出前缀为prefix的文件，在进行下载
                                // With isDelAfterUploads the server file is removed only after its
                                // download succeeded.
                                if (downloadFile(remoteDir, fileName, localDir, fileName)
                                        && isDelAfterUploads) {
                                    deleteSFTP(remoteDir, fileName); //下载后删除服务器上文件
                                }
                            }

                        }

                        // 无需前缀过滤下载
                        else {
                            if (downloadFile(remoteDir, fileName, localDir, fileName)
                                    && isDelAfterUploads) {
                                deleteSFTP(remoteDir, fileName); //下载后删除服务器上文件
                            }
                        }
                    }
                }
            }
            return true;

        } catch (SftpException e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }

        return false;
    }

    /**
     * SFTP下载文件
     *
     * @param remoteDir  远程文件存放目录
     * @param remoteName 远程文件名（含后缀）
     * @param localDir   本地存放文件目录
     * @param fileName   本地保存的文件名（含后缀）
     */
    public boolean downloadFile(String remoteDir, String remoteName,
                                String localDir, String fileName) {

        boolean flag = false;

        try {
            // Moving into remoteDir lets remoteName be resolved relative to it.
            sftp.cd(remoteDir);

            File file = new File(localDir + fileName);

            // 判断文件的路径是否存在,不存在就创建一个
            mkdirs(localDir + fileName);

            // Try-with-resources closes the local stream even when get fails.
            try (FileOutputStream out = new FileOutputStream(file)) {
                sftp.get(remoteName, out);
            }
            flag = true;
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e.toString());
        } catch (IOException e) {
            Log.e("IOException", e.toString());
        } catch (SftpException e) {
            Log.e("SftpException", e.toString());
        }

        return flag;
    }

    /**
     * Splitting on the character class [.] matches a literal dot, where a bare "." regex would
     * match every character. The first four parts are padded to three digits, e.g. "7.1.2.3.bin"
     * gives ["007","001","002","003","bin"]; a non-numeric part among the first four throws
     * NumberFormatException.
     */
    public String[] getDataLocal(String name) {
        String data = "";
        String[] array = name.split("[.]");
        for (int i = 0; i < array.length; i++) {
            data += array[i] + " ";
        }
        Log.e(TAG, "=== filename local: " + data);
        data = "new: ";
        for (int i = 0; i < array.length; i++) {
            if (4 == i) break;
            array[i] = String.format("%03d", Integer.parseInt(array[i]));
            data += array[i] + " ";
        }
        Log.e(TAG, data + " len: " + array.length);
        return array;
    }

    /**
     * Same split and padding as getDataLocal, except that only parts BleUtil.isNumeric accepts are
     * padded, so names like "7.a.2.3" pass through without throwing.
     */
    public String[] getDataRemote(String name) {
        String data = "";
        String[] array = name.split("[.]");
        for (int i = 0; i < array.length; i++) {
            data += array[i] + " ";
        }
        Log.e(TAG, "=== filename remote: " + data);

        for (int i = 0; i < array.length; i++) {
            if (4 == i) break;
            if (BleUtil.isNumeric(array[i]))
                array[i] = String.format("%03d", Integer.parseInt(array[i]));
            data += array[i] + " ";
        }
        Log.e(TAG, data + " len: " + array.length);
        return array;
    }

    public String compareFileName(String remotePath, String fileName) {
        Log.d(TAG, "enter: " + fileName);
        String[] data = getDataLocal(fileName);
        // Requires a local name with at least four dot parts. Padding keeps field order in the
        // concatenation: "001"+"002"+"003" becomes 1002003, and at most nine digits stay within
        // int range while each field is below 1000.
        String cp = data[1] + data[2] + data[3];
        try {
            sftp.cd(remotePath);
            Vector va = listFiles(remotePath);
            Log.e("Vector", String.valueOf(va.size()));

            for (Iterator iter = va.iterator(); iter.hasNext(); ) {
                String name = ((ChannelSftp.LsEntry) iter.next()).getFilename();
                String[] remoteData = getDataRemote(name);
                // Remote names with fewer than four parts can't be compared and are skipped.
                if (remoteData.length < 4) continue;
                // The type part is compared as a padded string, so "7" and "007" match.
                if (data[0].compareTo(remoteData[0]) == 0) {
                    String cname = remoteData[1] + remoteData[2] + remoteData[3];
                    Log.d(TAG, "find same type fw: " + name + " localMinor: " + cp + " remoteMinor: " + cname);
                    if (Integer.parseInt(cname) > Integer.parseInt(cp)) {
                        Log.d(TAG, "find new fw ok: " + name);
                        return name;
                    }
                    Log.d(TAG, "## current fw is already the lastest.");
                    // Only the first remote entry with the same type is examined; if it is not
                    // newer the search stops and null is returned.
                    break;
                }
            }

        } catch (SftpException e) {
            Log.e("SftpException", e.toString());
        }
        return null;
    }

    /**
     * 删除本地文件，@params fileName:文件名
     */
    public boolean deleteFile(String fileName) {

        File file = new File(fileName);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (!file.exists())
            return false;

        // Directories are never deleted; the result is whatever File.delete reports.
        if (!file.isFile())
            return false;
        else
            return file.delete();  //调用文件的删除方法

    }

    /**
     * 创建远程FTP服务器路径文件夹
     *
     * @param createPath 远程服务器文件夹目录
     * @return success true ,failed false
     */
    public boolean createDir(String createPath) {
        try {

            // An existing path is entered directly and no directories are made.
            if (isDirExist(createPath)) {
                this.sftp.cd(createPath);
                Log.d(TAG, createPath);
                return true;
            }
            // Rebuilds the path one component at a time from the root, e.g. "data/fw" becomes
            // "/data" then "/data/fw", creating each missing level; empty parts from leading or
            // doubled slashes are skipped, so the built path is always absolute.
            String pathArry[] = createPath.split("/");
            StringBuffer filePath = new StringBuffer();
            for (String path : pathArry) {
                if (path.equals("")) {
                    continue;
                }
                filePath.append("/" + path);
                if (isDirExist(filePath.toString())) {
                    sftp.cd(filePath.toString());
                } else {
                    // 建立目录
                    sftp.mkdir(filePath.toString());
                    // 进入并设置为当前目录
                    sftp.cd(filePath.toString());
                }

            }
            // Ends in the target directory, which uploadFile relies on for its relative put.
            this.sftp.cd(createPath);
            return true;
        } catch (SftpException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断目录是否存在
     *
     * @param directory 路径地址
     * @return true 存在 | false 不存在
     */
    public boolean isDirExist(String directory) {
        boolean isDirExistFlag = false;
        try {
            // A path that exists but is a plain file yields false through isDir.
            SftpATTRS sftpATTRS = sftp.lstat(directory);
            isDirExistFlag = true;
            return sftpATTRS.isDir();
        } catch (Exception e) {
            // When lstat fails with a message the result stays false whatever the message says.
            if (e.getMessage().toLowerCase().equals("no such file")) {
                isDirExistFlag = false;
            }
        }
        return isDirExistFlag;
    }

    /**
     * 删除SFTP服务器文件
     *
     * @param dir      文件路径
     * @param filename 文件名
     */
    public void deleteSFTP(String dir, String filename) {
        try {
            // Errors are printed and swallowed, so callers can't tell whether removal happened;
            // the remote current directory is left at dir.
            sftp.cd(dir);
            sftp.rm(filename);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Takes a file path and creates only its parent directories; the path must have a parent part,
     * since a bare name makes getParent return null.
     */
    public void mkdirs(String path) {
        File f = new File(path);

        String fs = f.getParent();

        f = new File(fs);

        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * 列出服务器上文件目录
     *
     * @param directory 要列出的目录
     * @return Vector List
     * @throws SftpException
     */
    @SuppressWarnings("rawtypes")
    public Vector listFiles(String directory) throws SftpException {
        // Returns a raw Vector of ChannelSftp.LsEntry items and needs the channel from a
        // successful connect().
        return sftp.ls(directory);
    }
}
