/*
 * Serves file requests from a FileCommandHandler against the local filesystem. The constructor
 * connects one handler for each request type (listing, read, mkdir, write, delete, rename,
 * truncate). Each handler calls a protected worker method and reports its ErrorCode through the
 * result callback. When roots are given, clients see a virtual tree whose top level lists those
 * roots under unique names, and each '/name/rest' path is translated through nameToRootPath to the
 * root's real path plus '/rest'; without roots, paths are used as given. An IOException from a
 * worker becomes an ErrorCode by matching its message.
 */
package com.lantarex.android.sccbackend;

import com.lantarex.android.message.FileProtocol;
import com.lantarex.android.message.FileProtocol.ErrorCode;
import com.lantarex.android.message.FileProtocol.FileFlag;
import com.lantarex.android.command.FileCommandHandler;
import com.lantarex.android.command.FileCommandHandler.FileEntry;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util2.Callback;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.PairSignal;
import com.lantarex.android.observer.PairSlot;
import com.lantarex.android.observer.QuadSignal;
import com.lantarex.android.observer.QuadSlot;
import com.lantarex.android.observer.QuintSignal;
import com.lantarex.android.observer.QuintSlot;
import com.lantarex.android.observer.TripleSignal;
import com.lantarex.android.observer.TripleSlot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Use FileCommandHandler to expose the Android filesystem.
 */
public class FileSystemBridge
{
    /**
     * Null means no translation: client paths are real paths and the listing of '/' is the real
     * root.
     */
    private File[] roots;
    /**
     * Real root path to the unique name shown for it; listFiles uses this so top-level entries
     * carry that name.
     */
    private HashMap<String, String> absolutePathToName = new HashMap<String, String>();
    /**
     * Inverse map used to turn the first path segment back into a root's real path.
     */
    private HashMap<String, String> nameToRootPath = new HashMap<String, String>();
    
    public FileSystemBridge(File[] roots, FileCommandHandler handler, EnvironmentListener owner)
    {
        this.roots = roots;
        
        if(roots != null) //do some mapping from abstract path to real path
        {
            for (File file : roots)
            {
                String path = file.getAbsolutePath();
                
                String name = file.getName();
                int count = 0;

                // Roots sharing a file name get a numeric suffix: roots /a/sdcard, /b/sdcard and
                // /c/sdcard become sdcard, sdcard_0 and sdcard_1.
                while(nameToRootPath.containsKey(name))
                {
                    name = file.getName() + "_" + count;
                    count++;
                }

                absolutePathToName.put(path, name);
                nameToRootPath.put(name, path);
            }
        }
        
        // Map the FileCommandHandler interface over the local filesystem
        handler.getDirRequests.emitToWith(owner, new TripleSlot<String, ArrayList<FileEntry>, Callback<FileProtocol.ErrorCode>>()
        {
            @Override
            public void handle(String path, ArrayList<FileEntry> files, Callback<ErrorCode> result)
            {
                try
                {
                    // keeps the IOException handler reachable
                    if(false)
                    {
                        throw (IOException) null;
                    }
                    
                    if(roots == null) //the abstract and concrete filesystems are the same
                    {
                        result.accept(listDirectory(path, files));
                    }
                    else if("/".equals(path)) //requesting the root node - which is an abstract directory containing all of the concrete root directories
                    {
                        result.accept(listFiles(roots, files));
                    }
                    else if(hasParentReference(path)) //a path may not climb out of its root directory
                    {
                        result.accept(ErrorCode.EIO);
                    }
                    else //requesting a non-root node - map the abstract to concrete path
                    {
                        // For '/sdcard/DCIM', nodeName becomes 'sdcard' and the mapped path is
                        // that root's real path followed by '/DCIM'; for '/sdcard' alone the
                        // remainder is empty, so the root directory itself is listed.
                        String nodeName = path.substring(1);
                        nodeName = nodeName.split("/")[0];
                        String mappedPath = nameToRootPath.get(nodeName) + path.substring(nodeName.length() + 1);
                        
                        result.accept(listDirectory(mappedPath, files));
                    }
                }
                catch (IOException e)
                {
                    result.accept(toErrorCode(e));
                }
            }
        }, TripleSignal.<String, ArrayList<FileEntry>, Callback<FileProtocol.ErrorCode>>getDispatcher());
        
        handler.getFileRequests.emitToWith(owner, new QuintSlot<String, Integer, Integer, Callback<byte[]>, Callback<ErrorCode>>()
        {
            @Override
            public void handle(String path, Integer start, Integer length, Callback<byte[]> data, Callback<FileProtocol.ErrorCode> result)
            {
                try
                {
                    // readBytes passes the data to its own callback before returning, so a client
                    // receives the bytes first and the ENONE code second.
                    ErrorCode code = readBytes(path, start, length, data);
                    
                    result.accept(code);
                }
                catch (IOException e)
                {
                    // An IOException from opening or reading the file is reported here instead of
                    // the success code.
                    result.accept(toErrorCode(e));
                }
            }
        }, QuintSignal.<String, Integer, Integer, Callback<byte[]>, Callback<FileProtocol.ErrorCode>>getDispatcher());
        
        handler.mkDirRequests.emitToWith(owner, new PairSlot<String, Callback<FileProtocol.ErrorCode>>()
        {
            @Override
            public void handle(String path, Callback<FileProtocol.ErrorCode> result)
            {
                try
                {
                    // keeps the IOException handler reachable
                    if(false)
                    {
                        throw (IOException) null;
                    }
                    
                    ErrorCode code = makeDirectory(path);
                    
                    result.accept(code);
                }
                catch (IOException e)
                {
                    result.accept(toErrorCode(e));
                }
            }
        }, PairSignal.<String, Callback<FileProtocol.ErrorCode>>getDispatcher());
        
        handler.putFileRequests.emitToWith(owner, new QuadSlot<String, Integer, byte[], Callback<FileProtocol.ErrorCode>>()
        {
            @Override
            public void handle(String path, Integer position, byte[] data, Callback<FileProtocol.ErrorCode> result)
            {
                try
                {
                    ErrorCode code = writeBytes(path, position, data);
                    
                    result.accept(code);
                }
                catch (IOException e)
                {
                    result.accept(toErrorCode(e));
                }
            }
        }, QuadSignal.<String, Integer, byte[], Callback<FileProtocol.ErrorCode>>getDispatcher());
        
        handler.removeFileRequests.emitToWith(owner, new PairSlot<String, Callback<FileProtocol.ErrorCode>>()
        {
            @Override
            public void handle(String path, Callback<FileProtocol.ErrorCode> result)
            {
                try
                {
                    // keeps the IOException handler reachable
                    if(false)
                    {
                        throw (IOException) null;
                    }
                    
                    ErrorCode code = deleteFile(path);
                    
                    result.accept(code);
                }
                catch (IOException e)
                {
                    result.accept(toErrorCode(e));
                }
            }
        }, PairSignal.<String, Callback<FileProtocol.ErrorCode>>getDispatcher());
        
        handler.renameFileRequests.emitToWith(owner, new TripleSlot<String, String, Callback<ErrorCode>>()
        {
            @Override
            public void handle(String path, String newName, Callback<FileProtocol.ErrorCode> result)
            {
                try
                {
                    // keeps the IOException handler reachable
                    if(false)
                    {
                        throw (IOException) null;
                    }
                    
                    ErrorCode code = renameFile(path, newName);
                    
                    result.accept(code);
                }
                catch(IOException e)
                {
                    result.accept(toErrorCode(e));
                }
            }
        }, TripleSignal.<String, String, Callback<FileProtocol.ErrorCode>>getDispatcher());
        
        handler.truncateFileRequests.emitToWith(owner, new TripleSlot<String, Integer, Callback<FileProtocol.ErrorCode>>()
        {
            @Override
            public void handle(String path, Integer newSize, Callback<ErrorCode> result)
            {
                try
                {
                    ErrorCode code = truncateFile(path, newSize);
                    
                    result.accept(code);
                }
                catch(IOException e)
                {
                    result.accept(toErrorCode(e));
                }
            }
        }, TripleSignal.<String, Integer, Callback<FileProtocol.ErrorCode>>getDispatcher());
    }
    
    /**
     * If we have abstract roots, map abstract path to real path.  If not, return the paths unmodified.
     */
    private String toRealPath(String path)
    {
        String mappedPath;
        
        // Translation applies only when roots exist and the path is non-empty; otherwise the input
        // is returned unchanged.
        if(roots != null && path.length() != 0)
        {
            String nodeName = path.substring(1);
            int rootIndex = nodeName.indexOf("/");
            
            // A path that names only a root ('/sdcard', no second slash) or contains a '..'
            // segment maps to the empty path instead of a real one. Unlike the listing handler,
            // file operations therefore do not reach the root directory itself.
            if(rootIndex == -1 || hasParentReference(path))
            {
                mappedPath = "";
            }
            else
            {
                String root = nodeName.substring(0, rootIndex);
                // '/sdcard/DCIM/a.jpg' gives root 'sdcard', and '/DCIM/a.jpg' is appended to that
                // root's real path.
                mappedPath = nameToRootPath.get(root) + nodeName.substring(rootIndex);
            }
        }
        else
        {
            mappedPath = path;
        }
        
        return mappedPath;
    }
    
    /**
     * Return true if any segment of the path refers to a parent directory.
     */
    private static boolean hasParentReference(String path)
    {
        // Only a segment exactly equal to '..' counts: '/sdcard/../etc' splits into '', 'sdcard',
        // '..', 'etc' and returns true, while 'a..b' does not.
        for(String segment : path.split("/"))
        {
            if("..".equals(segment))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Convert an IOException's message into an ErrorCode.
     */
    protected ErrorCode toErrorCode(IOException e)
    {
        Logger.logWarning(this, e);
        
        String message = e.getMessage();
        
        // Returns the first constant, in declaration order, whose name occurs anywhere in the
        // message, so a message carrying an errno name maps to that code; EIO if none matches.
        for(ErrorCode code : ErrorCode.values())
        {
            if(message.contains(code.name()))
            {
                return code;
            }
        }
        
        return ErrorCode.EIO;
    }
    
    /**
     * Populate files with the contents of path, return ErrorCode.ENONE on success.
     */
    protected ErrorCode listDirectory(String path, ArrayList<FileEntry> files)
    {
        File dir = new File(path);
        
        // File.listFiles returns null when the path is not a directory or cannot be read, which is
        // reported as EIO; on success, entries are appended to the caller's list.
        if(dir.listFiles() != null)
        {
            File[] arr = dir.listFiles();
            
            listFiles(arr, files);
        }
        else
        {
            return ErrorCode.EIO;
        }
        
        return ErrorCode.ENONE;
    }
    
    /**
     * Convert an array of File to an array of FileEntry.
     */
    protected ErrorCode listFiles(File[] files, ArrayList<FileEntry> entries)
    {
        for(File file : files)
        {
            String name;
            
            // Top-level roots appear under their unique mapped name instead of their file name;
            // other files use their own name.
            if(absolutePathToName.containsKey(file.getAbsolutePath()))
            {
                name = absolutePathToName.get(file.getAbsolutePath());
            }
            else
            {
                name = file.getName();
            }
            
            EnumSet<FileFlag> flags = EnumSet.noneOf(FileFlag.class);
            // The size in bytes and the modification time in seconds since the epoch are both
            // narrowed to int for the protocol entry.
            Integer size = (int)file.length();
            Integer lastModified = (int)(file.lastModified() / 1000);
            
            // Each flag is set independently from the file's current permissions and type.
            if(file.canRead())
            {
                flags.add(FileFlag.thinFileRead);
            }
            
            if(file.canWrite())
            {
                flags.add(FileFlag.thinFileWrite);
            }
            
            if(file.isHidden())
            {
                flags.add(FileFlag.thinFileHidden);
            }
            
            if(file.isDirectory())
            {
                flags.add(FileFlag.thinFileDirectory);
            }
            
            entries.add(new FileEntry(name, flags, size, lastModified));
        }
        
        return ErrorCode.ENONE;
    }
    
    /**
     * Read a segment of a regular file, return ErrorCode.ENONE on success.
     */
    protected ErrorCode readBytes(String path, int start, int length, Callback<byte[]> data) throws IOException
    {
        File file = new File(toRealPath(path));
        FileChannel channel = null;
        
        try
        {
            byte[] buffer = new byte[length];
            channel = new FileInputStream(file).getChannel();
            // A positional read from start; it returns -1 when start is at or past the end of the
            // file and may read fewer bytes than asked.
            int read = channel.read(ByteBuffer.wrap(buffer), start);
            byte[] outBuf = buffer;
            
            // Trim to what was read: asking for 100 bytes with 40 left yields 40 bytes, and -1
            // becomes an empty array through Math.max.
            if(buffer.length > read)
            {
                outBuf = Arrays.copyOf(buffer, Math.max(read, 0));
            }
            
            data.accept(outBuf);
        }
        finally
        {
            if(channel != null)
            {
                channel.close();
            }
        }
        
        return ErrorCode.ENONE;
    }
    
    /**
     * Create a directory, return ErrorCode.ENONE on success.
     */
    protected ErrorCode makeDirectory(String path)
    {
        File dir = new File(toRealPath(path));
        
        // mkdir creates only the last path segment, so an existing directory or a missing parent
        // yields false and therefore EIO.
        return dir.mkdir() ? ErrorCode.ENONE : ErrorCode.EIO;
    }
    
    /**
     * Write a chunk of data to a regular file.
     */
    protected ErrorCode writeBytes(String path, Integer position, byte[] data) throws IOException
    {
        FileChannel channel = null;
        File file = new File(toRealPath(path));
        RandomAccessFile raf = null;
        
        try
        {
            // Mode rw creates the file if it is absent and keeps existing contents; the data
            // overwrites bytes starting at position and extends the file if it runs past the end.
            raf = new RandomAccessFile(file, "rw");
            channel = raf.getChannel();
            
            channel.write(ByteBuffer.wrap(data), position);
        }
        finally
        {
            // Channel and file are closed in finally so a failing write still releases them, and
            // the exception then reaches toErrorCode through the handler.
            if(channel != null)
            {
                channel.close();
            }
            if(raf != null)
            {
                raf.close();
            }
        }
        
        return ErrorCode.ENONE;
    }
    
    /**
     * Delete a file, return ErrorCode.ENONE on success.
     */
    protected ErrorCode deleteFile(String path)
    {
        File file = new File(toRealPath(path));
        
        // File.delete gives only a boolean, so any failure, such as a missing file or a non-empty
        // directory, becomes EIO.
        if(file.delete())
        {
            return ErrorCode.ENONE;
        }
        else
        {
            Logger.logWarning(this, "Could not delete " + path + " (reason unknown)");
            
            return ErrorCode.EIO;
        }
    }
    
    /**
     * Rename a file, return ErrorCode.ENONE on success.
     */
    protected ErrorCode renameFile(String path, String newName)
    {
        File file = new File(toRealPath(path));
        
        // With roots, a new name containing a '..' segment is refused before the filesystem is
        // touched.
        if(roots != null && hasParentReference(newName))
        {
            Logger.logWarning(this, "Could not rename " + path + " to " + newName + " (invalid name)");
            
            return ErrorCode.EIO;
        }
        
        // The new name is resolved against the file's current parent, so the file is renamed in
        // its own directory unless newName holds path separators.
        if(file.renameTo(new File(file.getParentFile(), newName)))
        {
            return ErrorCode.ENONE;
        }
        else
        {
            Logger.logWarning(this, "Could not rename " + path + " to " + newName + " (reason unknown)");
            
            return ErrorCode.EIO;
        }
    }
    
    /**
     * Truncate a file to the provided size.
     */
    protected ErrorCode truncateFile(String path, Integer newSize) throws IOException
    {
        File file = new File(toRealPath(path));
        FileChannel channel = null;
        
        try
        {
            // opened without emptying the file first, so the first newSize bytes stay
            channel = new RandomAccessFile(file, "rw").getChannel();
            // FileChannel.truncate only shrinks: if newSize is at least the current size the file
            // is left as it is, so this never grows a file, while mode rw creates a missing file
            // as empty.
            channel.truncate(newSize);
        }
        finally
        {
            if(channel != null)
            {
                channel.close();
            }
        }
        
        return ErrorCode.ENONE;
    }
}
