package com.belnozo.interfaces.scanner.server.formatter;

parcelable ExternalBarcode;
