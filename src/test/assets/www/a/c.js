var c;
