package com.teltario.sitd.tool;

public class DumpFileUtil {
}
