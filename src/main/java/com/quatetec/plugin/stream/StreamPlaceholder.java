package com.quatetec.plugin.stream;

public class StreamPlaceholder {
}
