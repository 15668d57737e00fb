# Stand-in for RDA's sdci.pl in RDA_HOME: RDA's command server as DaCommandClient talks to it
# (the web viewer's /rdaviewer and /rda, started as perl $RDA_HOME/sdci.pl). Each request is answered OK.
$| = 1; my ($name, %attr) = ('');
while (my $line = <STDIN>) { chomp $line;
  if ($line =~ /^REQ \S+ (\S+)/) { $name = $1; %attr = (); next; }
  if ($line =~ /^(\w+)="(.*)"$/) { $attr{$1} = $2; next; }
  next if $line ne '' || $name eq '';
  my $body = $name eq 'WEB.REQUEST' ? "<p>RDA answer for $attr{url}</p>\n" : '';
  if ($name eq 'WEB.SELECT') { print "OK.\nid=\"0123456789abcdef0123456789abcdef\"\nmsg=\"selected\"\n\n"; }
  elsif ($body ne '') { print "OK.\nsize=\"" . length($body) . "\"\nmsg=\"ok\"\n\n" . $body; }
  else { print "OK.\nmsg=\"$name\"\n\n"; }
  exit 0 if $name eq 'WEB.EXIT'; $name = ''; }
