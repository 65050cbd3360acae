/*
 * Builds a word set and an mmseg segmenter from a character dictionary stream and a UTF-8
 * word-list stream. Each word-list line goes into the set and into an in-memory copy, because the
 * stream can be read only once but the factory needs the same words as a stream of its own. The
 * no-argument constructor loads the character file from the classpath root through Dictionary's
 * class loader, and the word list from this class's package.
 */
package com.teltario.ctc.speakeasy.client;

import com.teltario.ctc.chinesetools.MmsegFactory;
import com.teltario.ctc.chinesetools.Segmenter;
import com.chenlb.mmseg4j.Dictionary;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

public class FuzzyFilter {

  private final Set<String> words;
  private final Segmenter seg;

  public FuzzyFilter() {
    this(
        Dictionary.class.getResourceAsStream("/data/chars.dic"),
        FuzzyFilter.class.getResourceAsStream("fuzzy-skipped-words.txt")
    );
  }

  public FuzzyFilter(InputStream mmsegCharStream, InputStream mmsegWordStream) {
    assert mmsegCharStream != null;
    assert mmsegWordStream != null;

    // Collect the words and copy them into the word dictionary handed to mmseg.
    words = new HashSet<String>();
    {
      StringWriter sw = new StringWriter();
      PrintWriter writer = new PrintWriter(sw);
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(mmsegWordStream, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          writer.println(line);
          words.add(line);
        }
        writer.close();
        reader.close();

        MmsegFactory factory = new MmsegFactory(mmsegCharStream,
            new ByteArrayInputStream(sw.getBuffer().toString().getBytes("UTF-8")), Integer.MAX_VALUE,
            false);
        factory.useArabicNumeral(false);
        seg = factory.getSimple();
      } catch (IOException ex) {
        // An I/O failure becomes an unchecked RuntimeException, so construction either sets both
        // final fields or throws.
        throw new RuntimeException(ex);
      }
    }
  }
}
