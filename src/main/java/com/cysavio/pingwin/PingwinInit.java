package com.cysavio.pingwin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bundled assets into the given directory once per distinct key.txt, then prepares a Looper
 * for the calling thread.
 */
public class PingwinInit  {
    /**
     * Only these top-level asset directories are copied; everything below them is copied without
     * filtering.
     */
    private static final String[] allowedDirs = {"config","class","files"};
    /**
     * Copied only when missing, so the local copy survives later asset refreshes; every other file
     * is overwritten.
     */
    private static final String[] copyOnceFiles = {"files/database.db"};

    public static void init(Context context, String externalFilesDir)
    {
        // copying important files
        AssetManager assetManager = context.getAssets();
        SharedPreferences settings = context.getSharedPreferences("PingwinPreferences", Context.MODE_PRIVATE);

        // checking if assets were copied
        String oldKey=settings.getString("key","");
        String key= getKey(assetManager);

        Log.i("pingwin","Version key: "+key);
        // A null key forces a copy on every call. The key is saved only after every file was
        // copied, so a copy cut short or failed is redone next time.
        if(key==null || !oldKey.equals(key)) {
            // copying all assets to the desired directory
            Log.i("pingwin", "Copying files from assets");
            if(copyAssets(assetManager, externalFilesDir)) {
                settings.edit().putString("key", key).commit();
            }
        }

        // calling prepare on the looper
        try {
            // Throws when the thread already has a Looper, for example on a second call; that is
            // logged and ignored.
            Looper.prepare();
        }
        catch (Exception e) {
            Log.e("pingwin",e.getMessage());
        }
    }

    /*
    * Will get the key from the apk
    */
    private static String getKey(AssetManager assetManager){
        // At most 32 bytes are read and turned into a String with the platform default charset.
        int size = 32;
        byte[] buf=new byte[size];

        try(InputStream in = assetManager.open("key.txt")){
            int pos=0;
            int n;

            for(;;)
            {
                n=in.read(buf,pos,buf.length-pos);
                if(n>0) {
                    pos+=n;
                }

                if(pos>=buf.length || n<=0){
                    break;
                }
            }

            if(pos>0) {
                return new String(buf,0,pos);
            }
            else {
                return null;
            }
        }
        catch(Exception e){}

        return null;
    }


    /*
    * Copia todos os arquivos do assets para o diretorio desejado
    */
    private static boolean copyAssets(AssetManager assetManager, String outputDir) {
        return copyFileOrDir(assetManager, "", outputDir);
    }


    /*
     * Copia todos os arquivos do assets para a SDCARD
     *
     * param path
     *            - O path onde esta o arquivo a ser copiado
     */
    private static boolean copyFileOrDir(AssetManager assetManager, String path, String outputDir) {
        String assets[] = null;
        boolean copied = true;

        try {
            // list() returns an empty array for a plain file, which is how files and directories
            // are told apart here.
            assets = assetManager.list(path);

            // fazer o loop nos arquivos e criar os diretorios necessarios
            if (assets.length == 0)
            {
                // copiando um arquivo
                copied = copyFile(assetManager, path, outputDir);
            } else
            {
                // montando o path do diretorio
                String fullPath = outputDir + "/" + path;
                // For the root path this is outputDir plus a slash. mkdir creates one level only,
                // which works because each parent is handled before its children.
                File dir = new File(fullPath);

                // caso nao exista, cria o diretorio
                if (!dir.exists())
                    dir.mkdir();

                for (int i = 0; i < assets.length; ++i)
                {
                    // verificando se este diretorio pode ser copiado
                    if(canCopyDirectory(path, assets[i])) {
                        String p;
                        if (path.isEmpty()){
                            p = "";
                        }
                        else {
                            p = path + "/";
                        }

                        // copia o arquivo
                        copied &= copyFileOrDir(assetManager, p + assets[i], outputDir);
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("pingwin", "I/O Exception", ex);
            copied = false;
       }

        return copied;
    }

    /**
     * Copia o arquivo para a sdcard
     *
     * @param filename
     */
    private static boolean copyFile(AssetManager assetManager, String filename, String outputDir) {
        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;

        try {

            newFileName = outputDir + "/" + filename;
            // Overwrites any existing copy unless the file is in copyOnceFiles.
            if(!fileExists(newFileName) || !isCopyOnceFile(filename)){
                // imprimindo mensagem avisando o arquivo sendo copiado
                Log.i("pingwin", "Copying file " + filename);

                in = assetManager.open(filename);
                out = new FileOutputStream(newFileName);

                copyFile(in, out);

                in.close();
                out.flush();
                out.close();
            }
        } catch (Exception e)
        {
            Log.e("pingwin", e.getMessage());
            return false;
        } finally {
            try { if(in!=null) in.close(); } catch (IOException e) {}
            try { if(out!=null) out.close(); } catch (IOException e) {}
        }

        return true;
    }

    /**
     * Copia o conteudo do InputStream para o outputStream
     *
     * @param in
     * @param out
     * @throws java.io.IOException
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * verifica se determinado diretorio pode ser copiado
     *
     * String path - o diretorio @ qual sera verificado
     * String directory - nome do diretorio sendo verificado
     *
     * @return boolean indicando se pode ser copiado
     */
    private static boolean canCopyDirectory(String path, String directory)
    {
        boolean ret=true;

        // Only entries at the asset root are filtered; any deeper path is always allowed.
        if(path.isEmpty())
        {
            ret=false;

            // verificando se este diretorio se encontra na lista dos diretorios permitidos
            for(String dir : allowedDirs)
            {
                if(dir.equals(directory))
                {
                    // achamos o diretorio permitido na lista
                    ret=true;
                    break;
                }
            }
        }

        return ret;
    }


    /**
     * Verifica se é um arquivo que deve ser copiado apenas uma vez
     *
     * String file - o arquivo (com path) para ser verificado
     *
     * @return boolean indicando se é um arquivo de copy once
     */
    private static boolean isCopyOnceFile(String file)
    {
        boolean ret=false;

        // verificando se este arquivo se encontra na lista dos arquivos de copy once
        for(String cOnce : copyOnceFiles)
        {
            if(cOnce.equals(file)) {
                ret = true;
                break;
            }
        }

        return ret;
    }


    /**
     * @return TRUE caso o arquivo/diretório exista, FALSE caso contrário.
     */
    private static boolean fileExists(String path){
        File file = new File(path);
        return file.exists();
    }
}
