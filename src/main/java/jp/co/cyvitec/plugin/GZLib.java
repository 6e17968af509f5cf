/*
 * Wraps java.util.zip Inflater and Deflater for one-shot, in-memory compression where the caller
 * supplies the output buffer size. Each method makes a single inflate or deflate call. It returns
 * null for empty, oversized or malformed output, and otherwise trims the buffer to the bytes
 * actually produced.
 */
package jp.co.cyvitec.plugin;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class GZLib 
{
    // __________________________________________________________________
    //! 圧縮を展開します
    // __________________________________________________________________
    public static byte[] gzInflate(int uncomprSize, byte[] base, boolean nowrap)
    {
        byte[] uncompr = null;
        // With nowrap true the input must be raw deflate data with no zlib header or checksum.
        Inflater decompresser = new Inflater(nowrap);

        try
        {
            uncompr = new byte[uncomprSize]; // 展開後のサイズを指定
            decompresser.setInput(base);
            
            // If the data expands beyond uncomprSize, only the first uncomprSize bytes are
            // written, and the full buffer is returned by the equality check below.
            int resultLength = decompresser.inflate(uncompr);

            if (resultLength == 0)
            {
                return null;
            }

            if (resultLength == uncomprSize) return uncompr;

            if (resultLength > uncomprSize) return null;
            
            // 余分なサイズを切り詰める
            byte[] tmp = new byte[resultLength];
            System.arraycopy(uncompr, 0, tmp, 0, resultLength);
            return tmp;

        } 
        catch (DataFormatException e) 
        {
            return null;            
        }
        finally
        {
            // Releases the native zlib memory on every path, including the early returns.
            decompresser.end();
        }

    }

    // __________________________________________________________________
    //! 圧縮します
    // __________________________________________________________________
    public static byte[] gzDeflate(int info_compr_size, byte[] info_base, int info_compression_level)
    {
        byte[] get_result = null;
        // The level must be 0 to 9 or Deflater.DEFAULT_COMPRESSION, otherwise the constructor
        // throws IllegalArgumentException.
        Deflater gzip = new Deflater( info_compression_level );

        byte[] buf = new byte[info_compr_size];
        
        gzip.setInput(info_base); // 元データの設定
        gzip.finish(); // 処理開始

        // A full buffer is accepted only when finished() confirms all input was consumed;
        // otherwise the output was cut short and the result stays null.
        int get_length = gzip.deflate(buf);
        
        if (get_length == 0) // 出力なし
        {
        }
        else if (get_length == info_compr_size && gzip.finished())
        {
            get_result = buf;
        }
        else if (get_length >= info_compr_size) // サイズ超過
        {
        }
        else
        {
            // 端っこをカットする
            get_result = new byte[get_length];
            System.arraycopy(buf, 0, get_result, 0, get_length);
        }
        // Frees the native deflate state before returning.
        gzip.end();
        
        return get_result;        
    }       
}
