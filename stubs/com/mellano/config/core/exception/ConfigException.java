package com.mellano.config.core.exception; public class ConfigException extends Exception { public ConfigException(String m){super(m);} public ConfigException(String m, Throwable t){super(m,t);} }
