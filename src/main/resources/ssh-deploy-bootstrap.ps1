# Runs on a Windows machine: reads the deploy script that the app writes to standard input up to the
# line ~END BOOTSTRAP and runs it. It must stay one line: the app passes it as an encoded command.
$lines = @(); while ((($line = [Console]::In.ReadLine()) -ne $null) -and ($line -ne '~END BOOTSTRAP')) { $lines += $line }; Invoke-Expression ($lines -join "`r`n")
